// Part of the stand-in for the broker client (progress.message.*): carries the broker client's own
// message types over ActiveMQ, and gives received messages the broker client's topics. Set on every
// connection of a progress.message.jclient.ConnectionFactory.
// - An XMLMessage is sent as an ActiveMQ text message, a MultipartMessage as an ActiveMQ bytes message
//   that holds its parts; the property TYPE_PROPERTY names the type, and the consumer side builds the
//   XMLMessage or MultipartMessage again (with the same headers and properties, less TYPE_PROPERTY).
// - A received message's destination and reply-to topic become progress.message.jimpl.Topic objects.
package progress.message.jimpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQMessageTransformation;
import org.apache.activemq.MessageTransformer;
import org.apache.activemq.command.ActiveMQBytesMessage;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.activemq.util.JMSExceptionSupport;

import progress.message.jclient.Header;
import progress.message.jclient.MultipartMessage;
import progress.message.jclient.Part;
import progress.message.jclient.XMLMessage;

public class CarrierTransformer implements MessageTransformer
{
    /** The property that names the broker client's message type a carrier holds. */
    public static final String TYPE_PROPERTY = "JMS_jclient_messageType";

    private static final String XML = "XMLMessage";
    private static final String MULTIPART = "MultipartMessage";

    public Message producerTransform(Session session, MessageProducer producer, Message message)
        throws JMSException
    {
        if (message instanceof XMLMessage)
        {
            ActiveMQTextMessage carrier = new ActiveMQTextMessage();
            ActiveMQMessageTransformation.copyProperties(message, carrier);
            carrier.setText(((XMLMessage)message).getText());
            carrier.setStringProperty(TYPE_PROPERTY, XML);
            return carrier;
        }
        if (message instanceof MultipartMessage)
        {
            ActiveMQBytesMessage carrier = new ActiveMQBytesMessage();
            ActiveMQMessageTransformation.copyProperties(message, carrier);
            carrier.writeBytes(encode((MultipartMessage)message));
            carrier.setStringProperty(TYPE_PROPERTY, MULTIPART);
            return carrier;
        }
        return null;
    }

    public Message consumerTransform(Session session, MessageConsumer consumer, Message message)
        throws JMSException
    {
        String type = message.getStringProperty(TYPE_PROPERTY);
        ActiveMQMessage result = null;
        if (XML.equals(type) && message instanceof TextMessage)
        {
            XMLMessage xml = new XMLMessage();
            xml.setText(((TextMessage)message).getText());
            result = xml;
        }
        else if (MULTIPART.equals(type) && message instanceof BytesMessage)
        {
            BytesMessage carrier = (BytesMessage)message;
            byte[] data = new byte[(int)carrier.getBodyLength()];
            carrier.readBytes(data);
            result = decode(data);
        }
        if (result != null)
        {
            ActiveMQMessageTransformation.copyProperties(message, result);
            try
            {
                result.removeProperty(TYPE_PROPERTY);
            }
            catch (IOException e)
            {
                throw JMSExceptionSupport.create(e);
            }
            result.setReadOnlyBody(true);
            result.setReadOnlyProperties(true);
        }
        else if (message instanceof ActiveMQMessage)
        {
            result = (ActiveMQMessage)message;
        }
        else
        {
            return null;
        }
        result.setDestination(toTopic(result.getDestination()));
        result.setReplyTo(toTopic(result.getReplyTo()));
        return result;
    }

    /** An ActiveMQ topic as a progress.message.jimpl.Topic; other destinations stay as they are. */
    private static ActiveMQDestination toTopic(ActiveMQDestination destination)
    {
        if (destination instanceof ActiveMQTopic && !(destination instanceof Topic))
        {
            return new Topic(destination.getPhysicalName());
        }
        return destination;
    }

    /**
     * The parts as they travel: the part count, then per part its content type, content id (flag and
     * value), the other header fields (count, name and value pairs), and its content (0 and UTF-8
     * text for a String, 1 and the bytes for a byte[]), each length an int.
     */
    public static byte[] encode(MultipartMessage message) throws JMSException
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(message.getPartCount());
            for (int i = 0; i < message.getPartCount(); i++)
            {
                Part part = message.getPart(i);
                Header header = part.getHeader();
                writeString(out, header.getContentType());
                out.writeBoolean(header.getContentId() != null);
                if (header.getContentId() != null)
                {
                    writeString(out, header.getContentId());
                }
                int count = 0;
                for (Enumeration names = header.getHeaderFieldNames(); names.hasMoreElements(); names.nextElement())
                {
                    count++;
                }
                out.writeInt(count);
                for (Enumeration names = header.getHeaderFieldNames(); names.hasMoreElements();)
                {
                    String name = (String)names.nextElement();
                    writeString(out, name);
                    writeString(out, header.getHeaderField(name));
                }
                Object content = part.getContent();
                if (content instanceof String)
                {
                    out.writeByte(0);
                    writeString(out, (String)content);
                }
                else
                {
                    out.writeByte(1);
                    out.writeInt(((byte[])content).length);
                    out.write((byte[])content);
                }
            }
            out.flush();
            return bytes.toByteArray();
        }
        catch (IOException e)
        {
            throw JMSExceptionSupport.create(e);
        }
    }

    private static MultipartMessage decode(byte[] data) throws JMSException
    {
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            MultipartMessage message = new MultipartMessage();
            int parts = in.readInt();
            for (int i = 0; i < parts; i++)
            {
                Header header = new Header();
                header.setContentType(readString(in));
                if (in.readBoolean())
                {
                    header.setContentId(readString(in));
                }
                int count = in.readInt();
                for (int f = 0; f < count; f++)
                {
                    String name = readString(in);
                    header.setHeaderField(name, readString(in));
                }
                Object content;
                if (in.readByte() == 0)
                {
                    content = readString(in);
                }
                else
                {
                    byte[] bytes = new byte[in.readInt()];
                    in.readFully(bytes);
                    content = bytes;
                }
                message.addPart(new Part(content, header));
            }
            return message;
        }
        catch (IOException e)
        {
            throw JMSExceptionSupport.create(e);
        }
    }

    private static void writeString(DataOutputStream out, String s) throws IOException
    {
        byte[] bytes = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException
    {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
