package com.bradetec.mf.common.runtime;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A management notification. Its type is category.subcategory.eventName, e.g.
 * "system.state.Online" or "configuration.storage.Change".
 */
public interface INotification extends Serializable
{
    /** The text of each category, indexed by the category. */
    public static final String[] CATEGORY_TEXT =
    {
        "system",
        "application",
        "user",
        "configuration"
    };

    /** The standard subcategories. */
    public static final String[] SUBCATEGORY_TEXT =
    {
        "state",
        "log",
        "monitor",
        "storage",
        "alert",
        "security"
    };

    /**
     * @return category.subcategory.eventName
     */
    public String getType();

    /**
     * An index into CATEGORY_TEXT, from 0 for system to 3 for configuration, the first part of
     * getType.
     */
    public short getCategory();

    /**
     * The middle part of getType; the standard ones are listed in SUBCATEGORY_TEXT.
     */
    public String getSubCategory();

    /**
     * The last part of getType, e.g. "Online" in "system.state.Online".
     */
    public String getEventName();

    /**
     * @return the severity, as the levels of Level.
     */
    public int getSeverity();

    /**
     * Sets the hint to tools on how to log the notification.
     */
    public void setLogType(short logType);

    public short getLogType();

    /**
     * @return the JMX name of the source component.
     */
    public Object getSource();

    public IComponentIdentity getSourceIdentity();

    public void setSourceIdentity(IComponentIdentity sourceIdentity);

    /**
     * @return the host the notification was sent from.
     */
    public String getSourceHost();

    public long getSequenceNumber();

    public long getTimeStamp();

    /**
     * @return the time stamp formatted in the sender's locale.
     */
    public String getLocalizedTimestamp();

    public void setAttribute(String key, Object value);

    /**
     * @return a copy of the attributes, or null when none was set.
     */
    public HashMap getAttributes();
}
