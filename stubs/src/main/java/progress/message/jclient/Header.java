// Stand-in for the broker client's progress.message.jclient.Header: the MIME-style header of a part of
// a MultipartMessage: content type (text/plain unless set), content id and further named fields.
package progress.message.jclient;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class Header
{
    private String m_contentType = "text/plain";
    private String m_contentId;
    private Map m_fields = new LinkedHashMap();

    public Header()
    {
    }

    public String getContentType()
    {
        return m_contentType;
    }

    public void setContentType(String contentType)
    {
        m_contentType = contentType;
    }

    /** The content id, or null if none is set. */
    public String getContentId()
    {
        return m_contentId;
    }

    public void setContentId(String contentId)
    {
        m_contentId = contentId;
    }

    /** The names of the fields other than content type and content id, in the order they were set. */
    public Enumeration getHeaderFieldNames()
    {
        return Collections.enumeration(m_fields.keySet());
    }

    public String getHeaderField(String name)
    {
        return (String)m_fields.get(name);
    }

    public void setHeaderField(String name, String value)
    {
        m_fields.put(name, value);
    }
}
