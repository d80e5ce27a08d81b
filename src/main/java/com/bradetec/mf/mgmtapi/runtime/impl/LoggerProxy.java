/*
 * Gives client code typed access to one remote managed object through the JMX connector. Each
 * getter reads one named attribute and casts the result. Each setter wraps its value in a
 * javax.management.Attribute and writes it. Each operation builds an argument array and a matching
 * signature array of type names, then calls invoke. All calls use m_connector and m_objectName
 * from AbstractProxy, which the constructor sets. Every method catches any Exception and rethrows
 * it as ProxyRuntimeException, so callers never deal with checked exceptions. The proxy keeps no
 * other state and does not enforce any call order.
 */
package com.bradetec.mf.mgmtapi.runtime.impl;

import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.ILoggerProxy;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public final class LoggerProxy extends AbstractProxy implements ILoggerProxy {


    /**
     * Hands the connector and object name to AbstractProxy, which stores them as m_connector and
     * m_objectName. Every later call targets this object name through this connector. Neither
     * value is checked here, so a null shows up only as a wrapped failure on first use.
     */
    public LoggerProxy (JMSConnectorClient connector, ObjectName objectName) {
        super( connector, objectName );
    }


    /**
     * Bulk read in one connector call. The names are passed through unchanged and the connector's
     * AttributeList is returned as is. Callers should look up values by name in the result rather
     * than assume it matches the request position for position.
     */
    public AttributeList getAttributes ( String[] attributeNames )  {
        try {
            // The call sits inside the try, so a runtime exception from the connector is wrapped
            // too, not only checked exceptions.
            return m_connector.getAttributes( m_objectName, attributeNames );
        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Bulk write in one connector call. The AttributeList the connector returns is passed straight
     * back, so callers can see which entries it reports.
     */
    public AttributeList setAttributes ( AttributeList attributes )  {
        try {
            return m_connector.setAttributes( m_objectName, attributes );
        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }


    public String getClassname ()  {
        try {
            // The cast is inside the try, so if the remote side returns a type other than String,
            // the ClassCastException reaches the caller as ProxyRuntimeException. A null value
            // casts without error and is returned as null.
            return (String) m_connector.getAttribute( m_objectName, "Classname" );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public String getClasspath ()  {
        try {
            return (String) m_connector.getAttribute( m_objectName, "Classpath" );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Returns the boxed Integer as received. If the remote value is null, a caller that unboxes it
     * to int gets a NullPointerException.
     */
    public Integer getCollectionsMonitorPollInterval ()  {
        try {
            return (Integer) m_connector.getAttribute( m_objectName, "CollectionsMonitorPollInterval" );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public void setCollectionsMonitorPollInterval ( Integer value )  {
        try {
            // The attribute name must match the remote name exactly, including case, as in the
            // getter above. A misspelling fails only at run time, as a wrapped exception. The
            // value, null included, is sent as given.
            Attribute attribute = new Attribute ( "CollectionsMonitorPollInterval" , value );
            m_connector.setAttribute ( m_objectName, attribute );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public String getCollectionsMonitorRuntimeID ()  {
        try {
            return (String) m_connector.getAttribute( m_objectName, "CollectionsMonitorRuntimeID" );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public void setCollectionsMonitorRuntimeID ( String value )  {
        try {
            Attribute attribute = new Attribute ( "CollectionsMonitorRuntimeID" , value );
            m_connector.setAttribute ( m_objectName, attribute );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public String[] getComponentCollections ()  {
        try {
            // The remote value must really be a String[]. An Object[] holding strings still fails
            // this array cast, and the failure is wrapped like any other.
            return (String[]) m_connector.getAttribute( m_objectName, "ComponentCollections" );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public void setComponentCollections ( String[] value )  {
        try {
            // The array reference is placed in the Attribute unchanged. This method makes no copy
            // of it.
            Attribute attribute = new Attribute ( "ComponentCollections" , value );
            m_connector.setAttribute ( m_objectName, attribute );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public String getConfigID ()  {
        try {
            return (String) m_connector.getAttribute( m_objectName, "ConfigID" );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public String getControlNumber ()  {
        try {
            return (String) m_connector.getAttribute( m_objectName, "ControlNumber" );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public void setControlNumber ( String value )  {
        try {
            Attribute attribute = new Attribute ( "ControlNumber" , value );
            m_connector.setAttribute ( m_objectName, attribute );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Boxed Boolean; a null remote value is returned as null rather than as false.
     */
    public Boolean getEvaluationMode ()  {
        try {
            return (Boolean) m_connector.getAttribute( m_objectName, "EvaluationMode" );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public void setEvaluationMode ( Boolean value )  {
        try {
            Attribute attribute = new Attribute ( "EvaluationMode" , value );
            m_connector.setAttribute ( m_objectName, attribute );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public String getLastError ()  {
        try {
            return (String) m_connector.getAttribute( m_objectName, "LastError" );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Numeric level read separately from LastErrorLevelString below. Each is its own remote round
     * trip, so the two can reflect different moments if the error changes in between.
     */
    public Integer getLastErrorLevel ()  {
        try {
            return (Integer) m_connector.getAttribute( m_objectName, "LastErrorLevel" );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public String getLastErrorLevelString ()  {
        try {
            return (String) m_connector.getAttribute( m_objectName, "LastErrorLevelString" );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public String getLog4jConfigurationFilePath ()  {
        try {
            return (String) m_connector.getAttribute( m_objectName, "Log4jConfigurationFilePath" );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public void setLog4jConfigurationFilePath ( String value )  {
        try {
            Attribute attribute = new Attribute ( "Log4jConfigurationFilePath" , value );
            m_connector.setAttribute ( m_objectName, attribute );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public String getLogFormat ()  {
        try {
            return (String) m_connector.getAttribute( m_objectName, "LogFormat" );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public void setLogFormat ( String value )  {
        try {
            Attribute attribute = new Attribute ( "LogFormat" , value );
            m_connector.setAttribute ( m_objectName, attribute );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public String getLogTextDelimiter ()  {
        try {
            return (String) m_connector.getAttribute( m_objectName, "LogTextDelimiter" );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public void setLogTextDelimiter ( String value )  {
        try {
            Attribute attribute = new Attribute ( "LogTextDelimiter" , value );
            m_connector.setAttribute ( m_objectName, attribute );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public Integer getMaxLookbackPeriod ()  {
        try {
            return (Integer) m_connector.getAttribute( m_objectName, "MaxLookbackPeriod" );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Same write pattern as the other setters. Nothing is checked locally, so range checks, if
     * any, happen on the remote side and come back as ProxyRuntimeException.
     */
    public void setMaxLookbackPeriod ( Integer value )  {
        try {
            Attribute attribute = new Attribute ( "MaxLookbackPeriod" , value );
            m_connector.setAttribute ( m_objectName, attribute );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public Integer getMetricsCollectionInterval ()  {
        try {
            return (Integer) m_connector.getAttribute( m_objectName, "MetricsCollectionInterval" );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public void setMetricsCollectionInterval ( Integer value )  {
        try {
            Attribute attribute = new Attribute ( "MetricsCollectionInterval" , value );
            m_connector.setAttribute ( m_objectName, attribute );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public Integer getMetricsRefreshInterval ()  {
        try {
            return (Integer) m_connector.getAttribute( m_objectName, "MetricsRefreshInterval" );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public void setMetricsRefreshInterval ( Integer value )  {
        try {
            Attribute attribute = new Attribute ( "MetricsRefreshInterval" , value );
            m_connector.setAttribute ( m_objectName, attribute );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public String getReleaseVersion ()  {
        try {
            return (String) m_connector.getAttribute( m_objectName, "ReleaseVersion" );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public Boolean getRepeatMetricAlerts ()  {
        try {
            return (Boolean) m_connector.getAttribute( m_objectName, "RepeatMetricAlerts" );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public void setRepeatMetricAlerts ( Boolean value )  {
        try {
            Attribute attribute = new Attribute ( "RepeatMetricAlerts" , value );
            m_connector.setAttribute ( m_objectName, attribute );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * The remote attribute must be a Short. An Integer or other Number fails the cast instead of
     * being converted.
     */
    public Short getState ()  {
        try {
            return (Short) m_connector.getAttribute( m_objectName, "State" );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Read separately from getState, so a state change between the two calls can make the number
     * and the string disagree.
     */
    public String getStateString ()  {
        try {
            return (String) m_connector.getAttribute( m_objectName, "StateString" );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * The mask is read and written as a plain Integer. This proxy gives no meaning to its bits;
     * TraceMaskValues is just another remote string attribute.
     */
    public Integer getTraceMask ()  {
        try {
            return (Integer) m_connector.getAttribute( m_objectName, "TraceMask" );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public void setTraceMask ( Integer value )  {
        try {
            Attribute attribute = new Attribute ( "TraceMask" , value );
            m_connector.setAttribute ( m_objectName, attribute );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public String getTraceMaskValues ()  {
        try {
            return (String) m_connector.getAttribute( m_objectName, "TraceMaskValues" );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Must arrive as a Long. Unlike the int-sized getters, an Integer value would fail this cast.
     */
    public Long getUptime ()  {
        try {
            return (Long) m_connector.getAttribute( m_objectName, "Uptime" );

        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public void addComponentCollectionID ( String[] componentCollectionID )  {
        try {
            // The String[] is one element of the Object[], so the remote operation gets a single
            // array argument. Passing the String[] itself as params would spread its strings as
            // separate arguments and no longer match the one-entry signature.
            Object[] params = new Object[] {componentCollectionID};
            // Class.getName() form of String[]. Signature entries must match the remote
            // operation's parameter types one for one and in order, or invoke cannot find the
            // operation.
            String[] signature = new String[] {"[Ljava.lang.String;"};
            m_connector.invoke( m_objectName, "addComponentCollectionID", params, signature );
            
        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public void clearError ()  {
        try {
            // A no-argument operation still needs both arrays, each of length zero, so that params
            // and signature stay the same length.
            Object[] params = new Object[] {};
            String[] signature = new String[] {};
            m_connector.invoke( m_objectName, "clearError", params, signature );
            
        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public void disableAlerts ( IAlert[] desiredAlerts )  {
        try {
            Object[] params = new Object[] {desiredAlerts};
            // Class-name form of an IAlert array. It must equal the element type of the remote
            // operation's parameter exactly, not some supertype or subtype.
            String[] signature = new String[] {"[Lcom.bradetec.mf.common.metrics.IAlert;"};
            m_connector.invoke( m_objectName, "disableAlerts", params, signature );
            
        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public void disableMetrics ( IMetricIdentity[] desiredMetrics )  {
        try {
            Object[] params = new Object[] {desiredMetrics};
            // The same IMetricIdentity[] signature appears in several operations below. Each one
            // must match its own remote operation's declared parameter type.
            String[] signature = new String[] {"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"};
            m_connector.invoke( m_objectName, "disableMetrics", params, signature );
            
        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public void enableAlerts ( IAlert[] desiredAlerts )  {
        try {
            Object[] params = new Object[] {desiredAlerts};
            String[] signature = new String[] {"[Lcom.bradetec.mf.common.metrics.IAlert;"};
            m_connector.invoke( m_objectName, "enableAlerts", params, signature );
            
        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public void enableMetrics ( IMetricIdentity[] desiredMetrics )  {
        try {
            Object[] params = new Object[] {desiredMetrics};
            String[] signature = new String[] {"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"};
            m_connector.invoke( m_objectName, "enableMetrics", params, signature );
            
        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public IMetricIdentity[] getActiveMetrics ( IMetricIdentity[] compareSet )  {
        try {
            Object[] params = new Object[] {compareSet};
            String[] signature = new String[] {"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"};
            // invoke returns Object. A result that is not an IMetricIdentity[] fails the cast and
            // is wrapped. A null result is returned as null.
            return (IMetricIdentity[]) m_connector.invoke( m_objectName, "getActiveMetrics", params, signature );
            
        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public IAlert[] getEnabledAlerts ( IMetricIdentity[] metrics )  {
        try {
            Object[] params = new Object[] {metrics};
            String[] signature = new String[] {"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"};
            // Sends metric identities and expects an IAlert[] back, so the argument type and
            // result type differ. Both must match the remote operation.
            return (IAlert[]) m_connector.invoke( m_objectName, "getEnabledAlerts", params, signature );
            
        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public IMetricIdentity[] getEnabledMetrics ( IMetricIdentity[] metrics )  {
        try {
            Object[] params = new Object[] {metrics};
            String[] signature = new String[] {"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"};
            return (IMetricIdentity[]) m_connector.invoke( m_objectName, "getEnabledMetrics", params, signature );
            
        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public IMetricsData getMetricsData ( IMetricIdentity[] ids, Boolean returnTriggeredAlerts )  {
        try {
            // Two arguments. Their order in params must match the order of types in the signature
            // below, identities first and the flag second.
            Object[] params = new Object[] {ids, returnTriggeredAlerts};
            // The flag is declared as java.lang.Boolean, the boxed type, so it matches only a
            // remote parameter of type Boolean; a primitive boolean parameter would have the name
            // "boolean". A null flag is sent as is.
            String[] signature = new String[] {"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;", "java.lang.Boolean"};
            return (IMetricsData) m_connector.invoke( m_objectName, "getMetricsData", params, signature );
            
        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public IMetricInfo[] getMetricsInfo ()  {
        try {
            Object[] params = new Object[] {};
            String[] signature = new String[] {};
            // No arguments are sent. The whole result is cast to IMetricInfo[], so one wrong
            // element type on the remote side causes no error here, but the array type itself must
            // match.
            return (IMetricInfo[]) m_connector.invoke( m_objectName, "getMetricsInfo", params, signature );
            
        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public void reload ()  {
        try {
            Object[] params = new Object[] {};
            String[] signature = new String[] {};
            // The same no-argument pattern as clearError. This proxy keeps no cached values, so
            // later getter calls read whatever the remote side holds at that moment.
            m_connector.invoke( m_objectName, "reload", params, signature );
            
        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public Boolean removeComponentCollectionID ( String[] componentCollectionID )  {
        try {
            Object[] params = new Object[] {componentCollectionID};
            String[] signature = new String[] {"[Ljava.lang.String;"};
            // Unlike addComponentCollectionID, this operation returns a result. It is cast to
            // Boolean and may be null, so check it before unboxing.
            return (Boolean) m_connector.invoke( m_objectName, "removeComponentCollectionID", params, signature );
            
        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public void resetMetrics ()  {
        try {
            Object[] params = new Object[] {};
            String[] signature = new String[] {};
            // Sends no arguments. Any change to metric values is visible only through later remote
            // calls such as getMetricsData.
            m_connector.invoke( m_objectName, "resetMetrics", params, signature );
            
        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public void start ()  {
        try {
            Object[] params = new Object[] {};
            String[] signature = new String[] {};
            // Sends the invocation and returns. The proxy does not track lifecycle, so callers
            // must read getState or getStateString to see the result.
            m_connector.invoke( m_objectName, "start", params, signature );
            
        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public void stop ()  {
        try {
            Object[] params = new Object[] {};
            String[] signature = new String[] {};
            // Same shape as start. Calling stop twice, or before start, is handled wholly by the
            // remote side, and any error comes back as ProxyRuntimeException.
            m_connector.invoke( m_objectName, "stop", params, signature );
            
        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

	
    /**
     * Registers the listener for notifications from this proxy's object name. Filter and handback
     * go to the connector unchanged, and the handback is meant to be given back to the listener
     * with each notification.
     */
    public void addNotificationListener (NotificationListener listener, NotificationFilter filter, Object handback)  {
        try {
            m_connector.addNotificationListener( m_objectName , listener, filter, handback );
        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}

    /**
     * Only the listener is passed, with no filter or handback. Which of that listener's
     * registrations on this object are removed therefore depends on the connector's
     * removeNotificationListener.
     */
    public void removeNotificationListener (NotificationListener listener)  {
        try {
            m_connector.removeNotificationListener( m_objectName, listener );
        } catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}


}
