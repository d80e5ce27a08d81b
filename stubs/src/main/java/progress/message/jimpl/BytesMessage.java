// Stand-in for the broker client's progress.message.jimpl.BytesMessage: a bytes message of the broker
// client, an ActiveMQ bytes message that also tells the size of its body.
package progress.message.jimpl;

import javax.jms.JMSException;

import org.apache.activemq.command.ActiveMQBytesMessage;
import org.apache.activemq.util.ByteSequence;

import progress.message.jclient.Message;

public class BytesMessage extends ActiveMQBytesMessage implements Message
{
    public BytesMessage()
    {
    }

    /** The bytes written so far, or, once the body is complete, the length of the stored body. */
    public int getBodySize() throws JMSException
    {
        if (bytesOut != null)
        {
            return bytesOut.size();
        }
        ByteSequence content = getContent();
        return content == null ? 0 : content.getLength();
    }
}
