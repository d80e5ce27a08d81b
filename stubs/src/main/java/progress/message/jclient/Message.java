// Stand-in for the broker client's progress.message.jclient.Message: a message of the broker client,
// which knows the size of its body.
package progress.message.jclient;

import javax.jms.JMSException;

public interface Message extends javax.jms.Message
{
    /** The size of the body in bytes, as it travels. */
    public int getBodySize() throws JMSException;
}
