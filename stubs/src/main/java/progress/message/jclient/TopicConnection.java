// Stand-in for the broker client's progress.message.jclient.TopicConnection: a broker client
// connection that is also a javax.jms.TopicConnection (see progress.message.jimpl.Connection).
package progress.message.jclient;

public interface TopicConnection extends Connection, javax.jms.TopicConnection
{
}
