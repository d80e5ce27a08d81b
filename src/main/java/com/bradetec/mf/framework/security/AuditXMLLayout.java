package com.bradetec.mf.framework.security;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * The log4j layout of the audit files (AuditManager's default audit configuration): each audit
 * event, already an "audit:event" XML element, on a line of its own; with PrettyXML set, each
 * nested element on a line of its own, indented by its depth.
 */
public class AuditXMLLayout extends Layout
{
    private boolean m_prettyXML = false;

    public boolean getPrettyXML()
    {
        return m_prettyXML;
    }

    public void setPrettyXML(boolean prettyXML)
    {
        m_prettyXML = prettyXML;
    }

    public String format(LoggingEvent event)
    {
        String xml = event.getRenderedMessage();
        // LINE_SEP comes from log4j's Layout and ends every event, so each event takes its own
        // line even when pretty-printed.
        return (m_prettyXML ? indent(xml) : xml) + LINE_SEP;
    }

    /**
     * Puts each element on a line, indented two spaces by depth; text stays with its element.
     */
    private static String indent(String xml)
    {
        StringBuffer sb = new StringBuffer();
        int depth = 0;
        int i = 0;
        while (i < xml.length())
        {
            int tagEnd = xml.indexOf('>', i);
            if (xml.charAt(i) != '<' || tagEnd < 0)
            {
                // text up to the next tag
                int next = xml.indexOf('<', i);
                next = next < 0 ? xml.length() : next;
                sb.append(xml.substring(i, next));
                i = next;
                continue;
            }
            String tag = xml.substring(i, tagEnd + 1);
            boolean closing = tag.startsWith("</");
            if (closing)
            {
                // Depth drops before the indent is written, so a closing tag lines up with its
                // opening tag.
                depth--;
            }
            boolean afterText = sb.length() > 0 && sb.charAt(sb.length() - 1) != '>';
            // A closing tag right after text stays on the text's line, and the first tag gets no
            // leading break; "<r><a>x</a></r>" becomes "<r>", "  <a>x</a>" and "</r>" on three
            // lines.
            if (!(closing && afterText) && sb.length() > 0)
            {
                sb.append(LINE_SEP);
                for (int d = 0; d < depth; d++)
                {
                    sb.append("  ");
                }
            }
            sb.append(tag);
            if (!closing && !tag.endsWith("/>"))
            {
                depth++;
            }
            i = tagEnd + 1;
        }
        return sb.toString();
    }

    public boolean ignoresThrowable()
    {
        return true;
    }

    public void activateOptions()
    {
    }
}
