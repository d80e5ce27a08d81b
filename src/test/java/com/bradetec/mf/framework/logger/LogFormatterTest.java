package com.bradetec.mf.framework.logger;

import static org.junit.Assert.assertEquals;

import javax.management.ObjectName;

import org.junit.Test;

import com.bradetec.mf.common.metrics.IHistoricalMetric;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.runtime.impl.ComponentIdentity;
import com.bradetec.mf.jmx.client.MFNotification;

/**
 * What the logger component writes for a stored metric and notification in each log format.
 */
public class LogFormatterTest {

    private static final String SOURCE = "Domain1.ctr1:ID=C1";

    /**
     * Metric value 42 at timestamp 1000 from SOURCE. These are the numbers the expected output is
     * built from.
     */
    private final IHistoricalMetric m_metric = MetricsFactory.createMetric(SOURCE,
        MetricsFactory.createMetric(MetricsFactory.createMetricIdentity("system.memory.CurrentUsage"), 42, 1000L));

    private MFNotification notification() throws Exception {
        // Formatters render this notification's type as system.State.Online.
        MFNotification notification = new MFNotification(new ObjectName(SOURCE), (short) 0, "State", "Online", 3);
        notification.setSourceIdentity(new ComponentIdentity(new CanonicalName(SOURCE), null));
        notification.setTimeStamp(2000L);
        notification.setSequenceNumber(7);
        notification.setAttribute("Hosts", new String[] { "a", "b" });
        // "x<y" holds markup, so the XML output has to wrap it in CDATA.
        notification.setAttribute("Note", "x<y");
        return notification;
    }

    @Test
    public void delimitedTextJoinsArrayItemsWithAnotherCharacterThanTheFields() throws Exception {
        // With "," between fields, array items are joined with ";". With "|" between fields they
        // are joined with ",", so an item never looks like a field boundary.
        LogFormatter formatter = DelimitedTextLogFormatter.getInstance(",");
        assertEquals("source=" + SOURCE + ",id=system.memory.CurrentUsage,value=42,timestamp=1000,LocalizedTimestamp="
            + m_metric.getLocalizedTimestamp(), formatter.formatHistoricalMetric(m_metric));

        MFNotification notification = notification();
        String text = (String) formatter.formatNotification(notification);
        // Only the fixed fields up to the localized timestamp are compared. The attributes follow
        // and are checked with contains.
        assertEquals("type=system.State.Online,source=" + SOURCE + ",sequenceNumber=7,userData=null,timestamp=2000,LocalizedTimestamp="
            + notification.getLocalizedTimestamp(), text.substring(0, text.indexOf(notification.getLocalizedTimestamp()) + notification.getLocalizedTimestamp().length()));
        assertEquals(true, text.contains(",Hosts=[a;b]"));
        assertEquals(true, ((String) DelimitedTextLogFormatter.getInstance("|").formatNotification(notification)).contains("|Hosts=[a,b]"));
    }

    @Test
    public void xmlWrapsMarkupInCdataAndRepeatsArrayAttributes() throws Exception {
        assertEquals("<?xml version='1.0'?><DomainMetric context='" + SOURCE + "'><Metric id='system.memory.CurrentUsage'>42</Metric>"
            + "<Timestamp>1000</Timestamp><LocalizedTimeStamp>" + m_metric.getLocalizedTimestamp() + "</LocalizedTimeStamp></DomainMetric>",
            XmlLogFormatter.INSTANCE.formatHistoricalMetric(m_metric));

        MFNotification notification = notification();
        String xml = (String) XmlLogFormatter.INSTANCE.formatNotification(notification);
        assertEquals(true, xml.startsWith("<?xml version='1.0'?><DomainNotification><Type>system.State.Online</Type><Source>" + SOURCE
            + "</Source><SequenceNumber>7</SequenceNumber><UserData>null</UserData><TimeStamp>2000</TimeStamp>"));
        // An array attribute becomes one Attribute element per item, all with the same id.
        assertEquals(true, xml.contains("<Attribute id='Hosts'>a</Attribute><Attribute id='Hosts'>b</Attribute>"));
        assertEquals(true, xml.contains("<Attribute id='Note'><![CDATA[x<y]]></Attribute>"));
        assertEquals(true, xml.endsWith("</Attributes></DomainNotification>"));
    }

    @Test
    public void primitiveArrayAttributesAreFormatted() throws Exception {
        MFNotification notification = notification();
        // An int[] is formatted the same way as the String[] attribute: [1;2] in text and one
        // element per item in XML.
        notification.setAttribute("Ports", new int[] { 1, 2 });
        assertEquals(true, ((String) DelimitedTextLogFormatter.getInstance(",").formatNotification(notification)).contains(",Ports=[1;2]"));
        assertEquals(true, ((String) XmlLogFormatter.INSTANCE.formatNotification(notification)).contains("<Attribute id='Ports'>1</Attribute><Attribute id='Ports'>2</Attribute>"));
    }
}
