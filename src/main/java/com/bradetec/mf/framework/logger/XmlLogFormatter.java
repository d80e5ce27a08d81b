/*
 * Renders metrics and notifications as small XML documents returned as a String, each starting
 * with an XML declaration. Callers share the single INSTANCE, which holds no fields. In
 * notifications, type, source, user data and attribute values pass through appendElementContent,
 * which puts text holding <, & or a double quote inside a CDATA section. Numbers, timestamps,
 * attribute ids and all metric parts are appended as they are. An array attribute becomes one
 * Attribute element per item, each carrying the entry key as its id.
 */
package com.bradetec.mf.framework.logger;

import com.bradetec.mf.common.metrics.IHistoricalMetric;
import com.bradetec.mf.common.runtime.INotification;

import java.lang.reflect.Array;
import java.util.Map;

import javax.management.Notification;

class XmlLogFormatter implements LogFormatter
{
    /**
     * The private constructor makes this the only instance, and with no fields there is no mutable
     * state to share between threads.
     */
    public static final XmlLogFormatter INSTANCE = new XmlLogFormatter();

    private static final String START_CDATA = "<![CDATA[";
    private static final String END_CDATA = "]]>";

    private XmlLogFormatter()
    {
    }

    @Override
    public Object formatHistoricalMetric(IHistoricalMetric metric)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<?xml version='1.0'?>");
        // Source, metric name and value go in unchanged, unlike notification fields, which go
        // through appendElementContent.
        buffer.append("<DomainMetric context='").append(metric.getSource()).append("'>");
        buffer.append("<Metric id='").append(metric.getMetricIdentity().getName()).append("'>");
        buffer.append(metric.getValue());
        buffer.append("</Metric>");
        buffer.append("<Timestamp>");
        buffer.append(metric.getCurrencyTimestamp());
        buffer.append("</Timestamp>");
        buffer.append("<LocalizedTimeStamp>");
        buffer.append(metric.getLocalizedTimestamp());
        buffer.append("</LocalizedTimeStamp>");
        buffer.append("</DomainMetric>");
        return buffer.toString();
    }

    @Override
    public Object formatNotification(INotification notification)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<?xml version='1.0'?>");
        buffer.append("<DomainNotification>");

        buffer.append("<Type>");
        appendElementContent(buffer, notification.getType());
        buffer.append("</Type>");

        buffer.append("<Source>");
        // JMX notifications give their own source object; others use the canonical name of their
        // source identity.
        if (notification instanceof Notification) {
            appendElementContent(buffer, ((Notification)notification).getSource());
        } else {
            appendElementContent(buffer, notification.getSourceIdentity().getCanonicalName());
        }
        buffer.append("</Source>");

        buffer.append("<SequenceNumber>");
        buffer.append(notification.getSequenceNumber());
        buffer.append("</SequenceNumber>");

        // The UserData element appears only for JMX notifications; other notifications have no
        // such element at all.
        if (notification instanceof Notification) {
            buffer.append("<UserData>");
            appendElementContent(buffer, ((Notification)notification).getUserData());
            buffer.append("</UserData>");
        }

        buffer.append("<TimeStamp>");
        buffer.append(notification.getTimeStamp());
        buffer.append("</TimeStamp>");

        buffer.append("<LocalizedTimeStamp>");
        buffer.append(notification.getLocalizedTimestamp());
        buffer.append("</LocalizedTimeStamp>");

        /* print out all the attributes */
        Object[] attributes = notification.getAttributes().entrySet().toArray();
        // The Attributes element is written even for an empty map, giving
        // "<Attributes></Attributes>".
        buffer.append("<Attributes>");
        for (int i = 0; i < attributes.length; i++)
        {
            Map.Entry entry = (Map.Entry)attributes[i];
            Object attr = entry.getValue();
            // For key "ports" holding int[]{80,443} this writes two Attribute elements with id
            // 'ports', containing 80 and 443; an empty array writes nothing for its key.
            if (attr != null && attr.getClass().isArray())
            {
                int length = Array.getLength(attr);
                for (int j = 0; j < length; j++)
                {
                    // The key is placed inside single quotes as is, through its toString.
                    buffer.append("<Attribute id='").append(entry.getKey()).append("'>");
                    appendElementContent(buffer, Array.get(attr, j));
                    buffer.append("</Attribute>");
                }
            }
            else
            {
                buffer.append("<Attribute id='").append(entry.getKey()).append("'>");
                appendElementContent(buffer, attr);
                buffer.append("</Attribute>");
            }
        }
        buffer.append("</Attributes>");

        buffer.append("</DomainNotification>");

        return buffer.toString();
    }

    // Wrap content with CDATA if contains any of <, & or "
    private static void appendElementContent(StringBuffer buffer, Object content)
    {
        // A null value becomes the text "null" rather than an empty element, matching how other
        // fields print null.
        if (content == null)
        {
            buffer.append("null");
        }
        else
        {
            String value = content.toString();
            // Only these three characters trigger CDATA, so a value holding just '>' or a single
            // quote is written unwrapped.
            if (value.indexOf("<") != -1 || value.indexOf("&") != -1 || value.indexOf("\"") != -1)
            {
                buffer.append(START_CDATA).append(value).append(END_CDATA);
            }
            else
            {
                buffer.append(value);
            }
        }
    }
}
