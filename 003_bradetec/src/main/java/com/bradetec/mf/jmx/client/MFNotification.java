/*
 * Carries a management-framework event as a JMX notification whose type string is built from a
 * category, sub-category and event name, plus severity, log type, source host, an optional source
 * identity and a free-form attribute map. The main constructor stamps the current time and local
 * host and derives the log type from the severity. The copy constructor rebuilds the same fields
 * from another instance but takes its own time stamp. Serialization writes a counted list of named
 * fields, and deserialization reads them back by name, restoring each field independently.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.ObjectName;

/**
 * This class represents management framework notifications 
 */
public class MFNotification extends Notification implements INotification
{
    private static final long serialVersionUID = 6407583935938698016L;
    /**
     * Written under the key serialVersion; readObject switches on it but has only a default
     * branch, so every value is currently read the same way.
     */
    private static final short m_serialVersion = 0;

    private short m_category;
    private String m_subCategory;
    private String m_eventName;
    private int m_severityLevel;
    /**
     * Derived from the severity by both constructors and changeable afterwards through setLogType.
     */
    private short m_logType;
    private IComponentIdentity m_sourceIdentity;

    // cache the host on which this event was created
    public static String HOST;
    /**
     * Resolved once when the class loads; the main constructor copies this value into each new
     * notification, so reassigning HOST affects only notifications built later.
     */
    static
    {
        try 
        {
            HOST = InetAddress.getLocalHost().getHostName();
        } 
        catch (UnknownHostException e) 
        {
            // Falls back to the loopback literal when the local host name cannot be resolved.
            HOST = "127.0.0.1";
        }
    }
    private String m_sourceHost;
    private HashMap m_attributes;

    /**
     * Joins the parts with dots, e.g. {"A","B","C"} gives "A.B.C" and {"A"} gives "A"; an empty
     * array fails at strs[0] with ArrayIndexOutOfBoundsException.
     */
    public static String getType(String[] strs)
    {
       StringBuffer sb = new StringBuffer(strs[0]);

       if (strs.length > 1)
       {
          for (int i=1; i<strs.length; ++i)
             sb.append('.').append(strs[i]);
       }

       return sb.toString();
    }

    
    /**
     * The type passed to super matches what getType() later recomputes, e.g. sub-category "DB" and
     * event "Start" give "<category text>.DB.Start"; CATEGORY_TEXT is indexed directly, so a
     * category outside its range throws ArrayIndexOutOfBoundsException before any field is set.
     */
    public MFNotification(
                        ObjectName source,
                        short category,
                        String subCategory,
                        String eventName,
                        int severityLevel)
    {
        // Type will be of the form '<category>.<subCategory>.<eventName>' 
        super(
        		CATEGORY_TEXT[category] + '.' + 
        		subCategory + '.' +
        		eventName,
        		source, 
        		0);
        
        // Uses the creation time as the time stamp; the sequence number stays at the 0 passed to
        // super.
        super.setTimeStamp(System.currentTimeMillis());
        // map severity to log type
        switch ( severityLevel )
        {
            // Severity 1 maps to log type 2 and severity 2 to log type 1; e.g. severity 5 falls to
            // the default and gives log type 0.
            case 1:   m_logType = 2; break;
            case 2:   m_logType = 1; break;
            default:  m_logType = 0; break;
        }
        
        m_category = category;
        m_subCategory = subCategory;
        m_eventName = eventName;
        m_severityLevel = severityLevel;
        m_sourceHost = HOST;
    }

    /**
     * The source is read through getSource(), so when the other notification has an identity this
     * copy gets the ObjectName rebuilt from it, or null if that rebuild fails; a source that is
     * not an ObjectName makes the cast throw ClassCastException.
     */
    public MFNotification(MFNotification notification) 
    {
        super(CATEGORY_TEXT[notification.getCategory()] + '.' + 
        	     notification.getSubCategory() + '.' + 
        	     notification.getEventName(),
                 (ObjectName)notification.getSource(), 
                 0
                 );

        // Unlike the sequence number and source host, the time stamp is not copied; the copy
        // carries its own creation time.
        super.setTimeStamp(System.currentTimeMillis());
        // map severity to log type
        switch ( notification.getSeverity() )
        {
            case 1:   m_logType = 2; break;
            case 2:   m_logType = 1; break;
            default:  m_logType = 0; break;
        }
        
        m_category = notification.getCategory();
        m_subCategory = notification.getSubCategory();
        m_eventName = notification.getEventName();
        m_severityLevel = notification.getSeverity();
        m_sourceHost = notification.getSourceHost();

        IComponentIdentity identity = notification.getSourceIdentity();
        if (identity != null)
        {
            // Only a ComponentIdentity is accepted; any other implementation aborts the copy with
            // MFRuntimeException, while a null identity is left null.
            if (identity instanceof ComponentIdentity)
                m_sourceIdentity = identity;
            else
                throw new MFRuntimeException("Attempt to set notification source ID reference of cloned notification " +
                						     "to something other than an instance of ComponentIdentity");
        }
        super.setSequenceNumber(notification.getSequenceNumber());
        
        // Entries are copied into a new map owned by this instance, so the two notifications never
        // share a map, though the values themselves are shared references.
        HashMap atts = notification.getAttributes();
        if (atts != null)
        {
            if (m_attributes == null) 
            {
                m_attributes = new HashMap();
            }
            
            Set eset = atts.entrySet();
            if (eset != null)
            {
                Iterator entryIter = eset.iterator();
                while (entryIter.hasNext()) 
                {
                    Map.Entry entry = (Map.Entry)entryIter.next();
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
     *  @return the type of the event: '<category>.<subCategory>.<eventName>'
     */
    public String getType() 
    {
        // Recomputed from the current fields on each call, so it reflects the values restored by
        // readObject.
        return CATEGORY_TEXT[m_category] + '.' + 
        	   m_subCategory + '.' + 
        	   m_eventName;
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
    
    public void setLogType(short logType) 
    {
        if ((m_logType < 0) || (m_logType > 4)) throw new IllegalArgumentException();        
        m_logType = logType;        
    }
    
    public short getLogType()
    {
    	return m_logType;
    }
    
    /**
     * Get a new ObjectName of the source, or null if construction fails.
     * @return null or ObjectName
     */
    public Object getSource()
    {
        ObjectName objectname = null;
        if (m_sourceIdentity == null)
            return super.getSource();
        try
        {
            // The source is rebuilt from m_sourceIdentity on each call; with no identity the
            // source given to the constructor is returned.
            objectname = new ObjectName(m_sourceIdentity.getCanonicalName());
        }
        catch (MalformedObjectNameException e)
        {
            // A malformed canonical name is only printed; the method then returns null rather than
            // the constructor's source.
            e.printStackTrace();
        }
        return objectname;
    }

    public IComponentIdentity getSourceIdentity()
    {
        return m_sourceIdentity;
    }

    /**
     * Setting an identity changes what getSource returns from then on; unlike the copy
     * constructor, this setter takes any implementation.
     */
    public void setSourceIdentity(IComponentIdentity identity)
    {
        m_sourceIdentity = identity;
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

    /**
     * Creates the map on first use; synchronized like getAttributes and the attribute write in
     * writeObject, which all lock this instance.
     */
    public synchronized void setAttribute(String name, Object value) 
    {
        if (m_attributes == null) 
        {
            m_attributes = new HashMap();
        }
        m_attributes.put(name,value); 
    }
    
    /**
     * Returns a shallow clone so callers cannot alter the stored map, or null when no map exists.
     */
    public synchronized HashMap getAttributes() 
    {
        HashMap rval = null;
        
        if (m_attributes != null) 
        {
            rval = (HashMap)m_attributes.clone();
        }
        return rval;
    }

    private void writeObject(ObjectOutputStream out) throws IOException 
    {
        // Must equal the number of key/value pairs written below, because readObject loops exactly
        // that many times.
        out.writeInt(12); // Number of fields (keys) following:
        out.writeUTF("serialVersion");
        // Primitives are boxed so every value is written with writeObject and read back uniformly
        // as an Object.
        out.writeObject(new Short(m_serialVersion));
        out.writeUTF("category");
        out.writeObject(new Short(m_category));
        out.writeUTF("subCategory");
        out.writeObject(m_subCategory);
        out.writeUTF("eventName");
        out.writeObject(m_eventName);
        out.writeUTF("severityLevel");
        out.writeObject(new Integer(m_severityLevel));
        out.writeUTF("logType");
        out.writeObject(new Short(m_logType));
        out.writeUTF("sourceIdentity");
        out.writeObject(m_sourceIdentity);
        out.writeUTF("sourceHost");
        out.writeObject(m_sourceHost);
        out.writeUTF("attributes");
        synchronized (this)
        {
            out.writeObject(m_attributes);
        }
        
        out.writeUTF("source");
        // Writes the superclass source given at construction, not the ObjectName that getSource
        // rebuilds from the identity.
        out.writeObject(super.getSource());
        
        out.writeUTF("sequenceNumber");
        out.writeObject(new Long(super.getSequenceNumber()));
        
        out.writeUTF("timeStamp");
        out.writeObject(new Long(super.getTimeStamp()));
       
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Collects name/value pairs into a map, so field order does not matter and unknown names
        // are ignored; a negative count makes the HashMap constructor throw
        // IllegalArgumentException.
        int count = in.readInt();
        HashMap fieldBucket = new HashMap(count);
        String key = null;
        for (int i = 0; i < count; i++)
        {
            key = in.readUTF();
            Object value = in.readObject();
            
            fieldBucket.put(key, value);
        }

        // A stream without a serialVersion entry fails with NullPointerException at shortValue().
        Short sVersion = (Short) fieldBucket.get("serialVersion");
        
        // Handle deserialization across versions here..
        switch (sVersion.shortValue())
        {
            default:
            {
                // Each field has its own try block: a missing key yields null, so unboxing throws
                // NullPointerException, and a wrong type throws ClassCastException; either is
                // swallowed, the field keeps its default (0 or null), and the remaining fields are
                // still read.
                try
                {
                    m_category = ((Short) fieldBucket.get("category")).shortValue();
                }
                catch (Exception e)
                {
                }
                
                try
                {
                    m_subCategory = (String)fieldBucket.get("subCategory");
                }
                catch (Exception e)
                {
                }
                
                try
                {
                    m_eventName = (String)fieldBucket.get("eventName");
                }
                catch (Exception e)
                {
                }
                
                try
                {
                    m_severityLevel = ((Integer)fieldBucket.get("severityLevel")).intValue();
                }
                catch (Exception e)
                {
                }
                
                try
                {
                    m_logType = ((Short)fieldBucket.get("logType")).shortValue();
                }
                catch (Exception e)
                {
                }
                
                try
                {
                    m_sourceIdentity = (IComponentIdentity)fieldBucket.get("sourceIdentity");
                }
                catch (Exception e)
                {
                }

                try
                {
                    m_sourceHost = (String)fieldBucket.get("sourceHost");
                }
                catch (Exception e)
                {
                }
                
                try
                {
                    m_attributes = (HashMap)fieldBucket.get("attributes");
                }
                catch (Exception e)
                {
                }
                
                try
                {
                    super.setSource(fieldBucket.get("source"));
                }
                catch (Exception e)
                {
                }
                
                try
                {
                    super.setSequenceNumber(((Long)fieldBucket.get("sequenceNumber")).longValue());
                }
                catch (Exception e)
                {
                }
                
                try
                {
                    super.setTimeStamp(((Long)fieldBucket.get("timeStamp")).longValue());
                }
                catch (Exception e)
                {
                }                
            }
        }
    }
}
