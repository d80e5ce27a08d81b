// Stand-in for the broker client's progress.message.jimpl.Topic: a topic of the broker client, an
// ActiveMQ topic underneath. A name may be addressed to a routing node as "node::subject"; the stand-in
// has one broker, so the subject alone names the ActiveMQ topic. toString() gives the name as given.
package progress.message.jimpl;

import javax.jms.JMSException;

import org.apache.activemq.command.ActiveMQTopic;

import progress.message.client.EInvalidSubjectSyntax;

public class Topic extends ActiveMQTopic
{
    private String m_name;

    public Topic()
    {
    }

    public Topic(String name)
    {
        super(subjectOf(name));
        m_name = name;
    }

    /**
     * With validate set, a name whose subject is empty is refused with a JMSException linked to an
     * EInvalidSubjectSyntax. An empty level is valid: the program addresses containers as
     * "root.mf..domain.container", which a subscription to "root.mf.*.domain.container" gets.
     */
    public Topic(String name, boolean validate) throws JMSException
    {
        this(checked(name, validate));
    }

    private static String checked(String name, boolean validate) throws JMSException
    {
        if (validate)
        {
            String subject = name == null ? "" : subjectOf(name);
            if (subject.length() == 0)
            {
                JMSException je = new JMSException("Invalid subject syntax: " + name);
                je.setLinkedException(new EInvalidSubjectSyntax(name));
                throw je;
            }
        }
        return name;
    }

    private static String subjectOf(String name)
    {
        int index = name.indexOf("::");
        return index < 0 ? name : name.substring(index + 2);
    }

    public String toString()
    {
        return m_name != null ? m_name : getPhysicalName();
    }
}
