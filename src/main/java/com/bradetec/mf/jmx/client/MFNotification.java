/*
 * Carries a management-framework event as a JMX notification whose type joins a category text, a
 * subcategory and an event name with dots, plus severity, a log-type hint, the sending host, an
 * optional source identity and a map of attributes. A source identity, when set, overrides the JMX
 * source: getSource builds an ObjectName from its canonical name. The copy constructor rebuilds a
 * notification from another, copying sequence number, identity and attributes but taking a fresh
 * timestamp. Serialization writes named entries instead of default fields, so readObject fills
 * fields by name and leaves any missing or mistyped entry at its default.
 */
package com.bradetec.mf.jmx.client;

import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.runtime.IComponentIdentity;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.impl.ComponentIdentity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.ObjectName;

public class MFNotification extends Notification implements INotification
{
    /** UID */
    private static final long serialVersionUID = 6407583935938698016L;
    
    /** This is the first version of custom serialization implementation */
    private static final short m_serialVersion = 0;    

    /** MF category of the notification */
    private short m_category;

    /** MF subcategory of the notification */
    private String m_subCategory;

    /** MF name of the notification */
    private String m_eventName;

    /** MF severity level of notification */
    private int m_severityLevel;
    
    /** A short hint to tools on how to log the notification */
    private short m_logType;

    /** The source of the notification */
    private IComponentIdentity m_sourceIdentity;

    /** The name of the host where notification was sent from */
    public static final String HOST = getHostIP();
    /**
     * Set to HOST by the main constructor and copied by the copy constructor, so a copy keeps the
     * original sender's host name.
     */
    private String m_sourceHost;
    
    /** Notification attributes */
    private HashMap m_attributes;
    
    /** Localized timestamp string */    
    private String m_localizedTimestamp;
    
    // @see Object#writeObject
    private void writeObject(ObjectOutputStream out)
    throws IOException
    {
        // Count of name/value pairs that follow: nine own fields and three Notification
        // properties, 12 in all; readObject reads exactly this many, so it must change with the
        // entries.
        out.writeInt(12); // number of elements
        
        // serialVersion
        out.writeUTF("serialVersion");
        // Written first so readObject can choose how to decode; primitives are boxed because every
        // value goes through writeObject.
        out.writeObject(new Short(MFNotification.m_serialVersion));

        // category
        out.writeUTF("category");
        out.writeObject(new Short(m_category));

        // subCategory
        out.writeUTF("subCategory");
        out.writeObject(m_subCategory);

        // eventName
        out.writeUTF("eventName");
        out.writeObject(m_eventName);

        // severityLevel
        out.writeUTF("severityLevel");
        out.writeObject(new Integer(m_severityLevel));

        // logType
        out.writeUTF("logType");
        out.writeObject(new Short(m_logType));

        // sourceIdentity
        out.writeUTF("sourceIdentity");
        out.writeObject(m_sourceIdentity);

        // sourceHost
        out.writeUTF("sourceHost");
        out.writeObject(m_sourceHost);

        // attributes
        out.writeUTF("attributes");
        // Locked on this, like setAttribute and getAttributes, so the map is not modified while it
        // is written.
        synchronized (this) {
            out.writeObject(m_attributes);
        }

        // <super class (javax.management.Notification) properties>

        // source
        out.writeUTF("source");
        // Read through super, so the source given at construction is written rather than the
        // identity-derived ObjectName returned by getSource.
        out.writeObject(super.getSource());

        //sequenceNumber
        out.writeUTF("sequenceNumber");
        out.writeObject(new Long(super.getSequenceNumber()));

        // timeStamp
        out.writeUTF("timeStamp");
        out.writeObject(new Long(super.getTimeStamp()));

        // </super class properties>
    }

    // @see Object#readObject
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        // read in all values, segregated by name
        int count = in.readInt();
        // Collecting pairs into a map first makes the order of entries irrelevant and lets unknown
        // names be ignored.
        HashMap p = new HashMap(count);
        for (int i = 0; i < count; i++)
        {
            String name = in.readUTF();
            Object value = in.readObject();
            
            p.put(name, value);
        }

        // populate class vars based on serialVersion
        Short serialVersion = (Short)p.get("serialVersion");
        // Only the default branch exists, so every version number is decoded as the current
        // layout.
        switch (serialVersion.shortValue())
        {
            default: // current version

                // Each field is set in its own try, so a missing entry (NullPointerException on
                // unboxing) or a wrong type (ClassCastException) leaves that field at its default
                // while the rest are still read.
                try {
                    m_category = ((Short) p.get("category")).shortValue();
                } catch (Exception ignored) {}
                try {
                    m_subCategory = (String) p.get("subCategory");
                } catch (Exception ignored) {}
                try {
                    m_eventName = (String) p.get("eventName");
                } catch (Exception ignored) {}
                try {
                    m_severityLevel = ((Integer) p.get("severityLevel")).intValue();
                } catch (Exception ignored) {}
                try {
                    m_logType = ((Short) p.get("logType")).shortValue();
                } catch (Exception ignored) {}
                try {
                    m_sourceIdentity = (IComponentIdentity) p.get("sourceIdentity");
                } catch (Exception ignored) {}
                try {
                    m_sourceHost = (String) p.get("sourceHost");
                } catch (Exception ignored) {}
                try {
                    m_attributes = (HashMap) p.get("attributes");
                } catch (Exception ignored) {}
                
                // <super class properties>
                try {
                    // Notification's own properties are restored through its setters.
                    super.setSource(p.get("source"));
                } catch (Exception ignored) {}
                try {
                    super.setSequenceNumber(((Long) p.get("sequenceNumber")).longValue());
                } catch (Exception ignored) {}
                try {
                    super.setTimeStamp(((Long) p.get("timeStamp")).longValue());
                } catch (Exception ignored) {}
                // </super class properties>
        }
    }


    /**
     * Determine the name of the current host
     */
    private static String getHostIP()
    {
        try
        {
            // Runs once, when HOST is initialized at class load; it yields a host name, with the
            // loopback address only as fallback.
            return InetAddress.getLocalHost().getHostName();
        }
       catch (UnknownHostException e)
        {
            return "127.0.0.1";
        }
    }
    
    /**
     * Build a notification type string by joining the given parts with '.'.
     */
    public static String getType(String[] strings)
    {
        // strings[0] seeds the buffer, so an empty array throws ArrayIndexOutOfBoundsException;
        // {"a","b","c"} gives "a.b.c" and {"a"} gives "a".
        StringBuffer sb = new StringBuffer(strings[0]);
        
        if (strings.length > 1)
        {
            for (int i=1;i<strings.length;++i)
                sb.append('.').append(strings[i]);
        }
        
        return sb.toString();
    }

    /**
     * Creates a new Notification instance with the given parameters.
     */
    public MFNotification(
            ObjectName source,
            short category, 
            String subCategory, 
            String eventName, 
            int severityLevel
        )
    {
        // The type is built from the arguments before any field is set, so a category outside
        // CATEGORY_TEXT's range throws here; the sequence number starts at 0.
        super(INotification.CATEGORY_TEXT[category] + '.' + subCategory + '.' + eventName, source, 0);
        
        // Initialize log type based on normal severity to jmx type mapping
        switch (severityLevel) {
            // Maps severity to the log-type hint: 1 gives 2, 2 gives 1 and any other severity
            // gives 0.
            case 1  : m_logType = 2; break;
            case 2  : m_logType = 1; break;
            default : m_logType = 0;
        }
        
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
        m_category = category;
        m_subCategory = subCategory;
        m_eventName = eventName;
        m_severityLevel = severityLevel;
        m_sourceHost = HOST;
        // Formats the timestamp Notification set at construction, in FULL date and time styles for
        // the default locale, once; later setTimeStamp calls do not change this string.
        m_localizedTimestamp = dateFormat.format(new Long(getTimeStamp()));
    }

    public MFNotification(MFNotification mfNotif)
    {
        // The type is recomputed from the parts rather than copied, and the source is the
        // original's getSource result, which is the identity-derived ObjectName when an identity
        // is set.
        super(INotification.CATEGORY_TEXT[mfNotif.getCategory()] + '.' + mfNotif.getSubCategory() + '.' + mfNotif.getEventName(), 
                (ObjectName)mfNotif.getSource(), 0);
        
        // Initialize log type based on normal severity to jmx type mapping
        switch (mfNotif.getSeverity()) {
            // Log type is derived from severity again, so a value set through setLogType on the
            // original is not carried over.
            case 1  : m_logType = 2; break;
            case 2  : m_logType = 1; break;
            default : m_logType = 0;
        }

        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
        m_category = mfNotif.getCategory();
        m_subCategory = mfNotif.getSubCategory();
        m_eventName = mfNotif.getEventName();
        m_severityLevel = mfNotif.getSeverity();
        m_sourceHost = mfNotif.getSourceHost();
        // Uses this copy's own new timestamp, not the original's.
        m_localizedTimestamp = dateFormat.format(new Long(getTimeStamp()));

        IComponentIdentity cid = mfNotif.getSourceIdentity();
        if (cid != null)
        {
            // Only a ComponentIdentity is shared by reference; any other implementation throws
            // MFRuntimeException, while a null identity leaves the field null.
            if (cid instanceof ComponentIdentity)
                m_sourceIdentity = cid;
            else
                throw new MFRuntimeException("Attempt to set notification source ID reference of cloned " +
                        "notification to something other than an instance of ComponentIdentity");
        }

        // Copied so the copy keeps the original's sequence number; the timestamp is not copied.
        setSequenceNumber(mfNotif);

        // getAttributes returns a clone, so iterating it does not race with setAttribute on the
        // original; the values themselves are shared.
        HashMap attrs = mfNotif.getAttributes();
        if (attrs != null)
        {
            // A non-null but empty source map still gives the copy an empty map rather than null.
            initMAttributes();
            
            Set entries = attrs.entrySet();
            if (entries != null)
            {
                Iterator iter = entries.iterator();
                while (iter.hasNext())
                {
                    Map.Entry entry = (Map.Entry)iter.next();
                    if (entry != null)
                    {
                        Object key = entry.getKey();
                        Object value = entry.getValue();
                        m_attributes.put(key, value);
                    }
                }
            }
        }
    }

    /**
     * Copies the sequence number of the given notification.
     */
    private void setSequenceNumber(MFNotification mfNotif)
    {
        super.setSequenceNumber(mfNotif.getSequenceNumber());
    }

    public String getType()
    {
        // Rebuilt from the fields on each call; it equals the type passed to super as long as the
        // fields are unchanged.
        return INotification.CATEGORY_TEXT[m_category] + '.' + m_subCategory + '.' + m_eventName;
    }

    public short getCategory()
    {
        return m_category;
    }

    public String getSubCategory()
    {
        return m_subCategory;
    }

    public String getEventName()
    {
        return m_eventName;
    }

    public int getSeverity()
    {
        return m_severityLevel;
    }
    
    public void setLogType(short logType) {
        if ((m_logType < 0) || (m_logType > 4)) {
            throw new IllegalArgumentException();
        }
        m_logType = logType;
    }

    public short getLogType() {
        return m_logType;
    }

    public Object getSource()
    {
        ObjectName source = null;

        // Without an identity, the source given at construction or restored by readObject is
        // returned.
        if (m_sourceIdentity == null)
            return super.getSource();

        try
        {
            // Built on every call from the source identity when one is set; a malformed name
            // returns null.
            source = new ObjectName(m_sourceIdentity.getCanonicalName());
        }
        catch (MalformedObjectNameException mone)
        {
            mone.printStackTrace();
        }

        return source;
    }

    public IComponentIdentity getSourceIdentity()
    {
        return m_sourceIdentity;
    }
    
    public void setSourceIdentity(IComponentIdentity sourceIdentity)
    {
        m_sourceIdentity = sourceIdentity;
    }

    public String getSourceHost()
    {
        return m_sourceHost;
    }

    public long getSequenceNumber()
    {
        return super.getSequenceNumber();
    }

    public long getTimeStamp()
    {
        return super.getTimeStamp();
    }

    public synchronized void setAttribute(String key, Object value)
    {
        // Creates the map lazily, so a notification with no attribute set keeps null attributes.
        initMAttributes();
        m_attributes.put(key, value);
    }
    
    private void initMAttributes()
    {
        if (m_attributes == null)
            m_attributes = new HashMap();
    }

    public synchronized HashMap getAttributes()
    {
        // Returns a shallow copy, or null when no attribute has been set, so callers must handle
        // null.
        HashMap newMAttrs = null;
        if (m_attributes != null)
            newMAttrs = (HashMap)m_attributes.clone();
        
        return newMAttrs;
    }

    public String getLocalizedTimestamp() {
    	// Null for a deserialized instance, since writeObject does not include it among its
    	// entries.
    	return m_localizedTimestamp;
    }
}
