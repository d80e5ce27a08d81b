// Stand-in for the broker client's progress.message.jclient.Part: one part of a MultipartMessage, its
// header and its content (a String or a byte array).
package progress.message.jclient;

public class Part
{
    private Object m_content;
    private Header m_header;

    /** content: a String or a byte[]. */
    public Part(Object content, Header header)
    {
        if (!(content instanceof String) && !(content instanceof byte[]))
        {
            throw new IllegalArgumentException("A part holds a String or a byte[], not " + content);
        }
        m_content = content;
        m_header = header;
    }

    public Object getContent()
    {
        return m_content;
    }

    public Header getHeader()
    {
        return m_header;
    }
}
