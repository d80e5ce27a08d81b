// Stand-in for the broker client's progress.message.jclient.XMLMessage: a text message whose text is
// an XML document. It travels as an ActiveMQ text message (see progress.message.jimpl.CarrierTransformer)
// and arrives as an XMLMessage at the broker client's consumers.
package progress.message.jclient;

import java.nio.charset.StandardCharsets;

import javax.jms.JMSException;

import org.apache.activemq.command.ActiveMQTextMessage;

public class XMLMessage extends ActiveMQTextMessage implements Message
{
    public XMLMessage()
    {
    }

    public int getBodySize() throws JMSException
    {
        String text = getText();
        return text == null ? 0 : text.getBytes(StandardCharsets.UTF_8).length;
    }
}
