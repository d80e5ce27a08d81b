// Stand-in for the broker client's progress.message.jclient.MultipartMessage: a message made of parts,
// each with its own header and content. It travels as an ActiveMQ bytes message that holds the parts
// (see progress.message.jimpl.CarrierTransformer) and arrives as a MultipartMessage at the broker
// client's consumers.
package progress.message.jclient;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;

import org.apache.activemq.command.ActiveMQMessage;

import progress.message.jimpl.CarrierTransformer;

public class MultipartMessage extends ActiveMQMessage implements Message
{
    private List m_parts = new ArrayList();

    public MultipartMessage()
    {
    }

    public int getPartCount() throws JMSException
    {
        return m_parts.size();
    }

    public Part getPart(int index) throws JMSException
    {
        return (Part)m_parts.get(index);
    }

    public void addPart(Part part) throws JMSException
    {
        checkReadOnlyBody();
        m_parts.add(part);
    }

    /** The size of the parts as they travel. */
    public int getBodySize() throws JMSException
    {
        return CarrierTransformer.encode(this).length;
    }
}
