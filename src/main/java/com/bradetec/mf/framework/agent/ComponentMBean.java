package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.IComponent;
import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.AttributeSet;
import com.bradetec.mf.common.config.impl.IChangeRegistration;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.metrics.manager.IMetricsManager;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.metrics.manager.impl.MetricsManager;
import com.bradetec.mf.common.runtime.ICanonicalName;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mx.util.IEmptyArray;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanFeatureInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;
import javax.naming.Context;

public class ComponentMBean extends AbstractMBean
{
  // reference to metrics manager. 
  private IMetricsManager m_metricsManager;

  // fields used to store references to generic operational methods
  private static Method CLEAR_ERROR_METHOD;
  private static Method HANDLE_NOTIFICATION_METHOD;

  // fields used to store references to metrics operational methods
  private static Method GET_METRICS_INFO_METHOD;
  private static Method ENABLE_METRICS_METHOD;
  private static Method DISABLE_METRICS_METHOD;
  private static Method REPLACE_ENABLED_METRICS_METHOD;
  private static Method GET_ACTIVE_METRICS_METHOD;
  private static Method GET_INSTANCE_METRIC_NAMES_METHOD;
  private static Method GET_ENABLED_METRICS_METHOD;
  private static Method GET_METRICS_DATA_METHOD;
  private static Method RESET_METRICS_METHOD;

  private static Method GET_ENABLED_ALERTS_METHOD;
  private static Method ENABLE_ALERTS_METHOD;
  private static Method DISABLE_ALERTS_METHOD;
  private static Method REPLACE_ENABLED_ALERTS_METHOD;

  // strings used to store class name for generic operation parameters
  private static final String NOTIFICATION_CLASSNAME =
      INotification.class.getName();

  // string used to store class name of parameters for metrics operational methods
  private static final String METRIC_IDENTITY_ARRAY_CLASSNAME =
      IMetricIdentity[].class.getName();
  private static final String ALERT_ARRAY_CLASSNAME =
      IAlert[].class.getName();

  // fields used to store parameter references for generic operational methods
  private static final Class[] HANDLE_NOTIFICATION_CLASS_ARRAY =
  { INotification.class };

  // fields used to store parameter references for metrics operational methods
  private static final Class[] METRIC_IDENTITY_ARRAY_CLASS_ARRAY =
  { IMetricIdentity[].class };
  private static final Class[] ALERT_ARRAY_CLASS_ARRAY =
  { IAlert[].class };

  // static initializer to initialize operational method and parameter references
  static
  {
    // A missing method only prints a stack trace. The remaining lookups in this block are skipped
    // and their fields stay null, while class initialization still completes.
    try
    {
      CLEAR_ERROR_METHOD = 
          AbstractMBean.class.getDeclaredMethod(
              "clearError", IEmptyArray.EMPTY_CLASS_ARRAY);
      HANDLE_NOTIFICATION_METHOD = 
          AbstractMBean.class.getDeclaredMethod(
              "handleNotification", HANDLE_NOTIFICATION_CLASS_ARRAY);
      GET_METRICS_INFO_METHOD = 
          IMetricsManager.class.getDeclaredMethod(
              "getMetricsInfo", IEmptyArray.EMPTY_CLASS_ARRAY);
      ENABLE_METRICS_METHOD = 
          IMetricsManager.class.getDeclaredMethod(
              "enableMetrics", METRIC_IDENTITY_ARRAY_CLASS_ARRAY);
      DISABLE_METRICS_METHOD = 
          IMetricsManager.class.getDeclaredMethod(
              "disableMetrics", METRIC_IDENTITY_ARRAY_CLASS_ARRAY);
      // Looked up on the MetricsManager class rather than the IMetricsManager interface, as is
      // REPLACE_ENABLED_ALERTS_METHOD. Invoking it needs a target that is an instance of that
      // class.
      REPLACE_ENABLED_METRICS_METHOD =
          MetricsManager.class.getDeclaredMethod(
              "replaceEnabledMetrics", METRIC_IDENTITY_ARRAY_CLASS_ARRAY);
      GET_ACTIVE_METRICS_METHOD = 
          IMetricsManager.class.getDeclaredMethod(
              "getActiveMetrics", METRIC_IDENTITY_ARRAY_CLASS_ARRAY);
      GET_INSTANCE_METRIC_NAMES_METHOD = 
          IComponent.class.getDeclaredMethod(
              "getInstanceMetricNames",
              new Class[] { IMetricIdentity.class });
      GET_ENABLED_METRICS_METHOD = 
          IMetricsManager.class.getDeclaredMethod(
              "getEnabledMetrics", METRIC_IDENTITY_ARRAY_CLASS_ARRAY);
      GET_METRICS_DATA_METHOD = 
          IMetricsManager.class.getDeclaredMethod(
              "getMetricsData",
              new Class[]
              {
                IMetricIdentity[].class,
                Boolean.class
              });
      RESET_METRICS_METHOD = 
          IMetricsManager.class.getDeclaredMethod(
              "resetMetrics", IEmptyArray.EMPTY_CLASS_ARRAY);
      GET_ENABLED_ALERTS_METHOD =
          IMetricsManager.class.getDeclaredMethod(
              "getEnabledAlerts", METRIC_IDENTITY_ARRAY_CLASS_ARRAY);
      ENABLE_ALERTS_METHOD =
          IMetricsManager.class.getDeclaredMethod(
              "enableAlerts", ALERT_ARRAY_CLASS_ARRAY);
      DISABLE_ALERTS_METHOD =
          IMetricsManager.class.getDeclaredMethod(
              "disableAlerts", ALERT_ARRAY_CLASS_ARRAY);
      REPLACE_ENABLED_ALERTS_METHOD =
          MetricsManager.class.getDeclaredMethod(
              "replaceEnabledAlerts", ALERT_ARRAY_CLASS_ARRAY);
    }
    catch (NoSuchMethodException nsme)
    {
      nsme.printStackTrace();
    }

    // These are added to the shared default lists once, when the class is initialized, not once
    // per instance.
    DEFAULT_OPERATION_INFOS.add(new MBeanOperationInfo(
        "start",
        "Start providing service.",
        IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
        Void.class.getName(),
        MBeanOperationInfo.ACTION));
    DEFAULT_OPERATION_INFOS.add(new MBeanOperationInfo(
        "stop",
        "Stop providing service.",
        IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
        Void.class.getName(),
        MBeanOperationInfo.ACTION));
    DEFAULT_OPERATION_INFOS.add(new MBeanOperationInfo(
        "clearError",
        "Clear existing error condition.",
        IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
        Void.class.getName(),
        MBeanOperationInfo.ACTION));

    String[] notifTypes = null;
    // add notification for component start complete
    notifTypes = new String[]
    {
      INotification.CATEGORY_TEXT[0],
      INotification.SUBCATEGORY_TEXT[0],
      IComponentState.STATE_TEXT[3]
    };
    // STATE_TEXT[3] and STATE_TEXT[1] used here are the only system event names that
    // ContextImpl.createNotification accepts.
    DEFAULT_NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
        notifTypes,
        "com.bradetec.mf.jmx.client.MFNotification",
        "Component start complete."));
    // add notification for component stop complete
    notifTypes = new String[]
    {
      INotification.CATEGORY_TEXT[0],
      INotification.SUBCATEGORY_TEXT[0],
      IComponentState.STATE_TEXT[1]
    };
    DEFAULT_NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
        notifTypes,
        "com.bradetec.mf.jmx.client.MFNotification",
        "Component stop complete."));
  }

  /**
   * Constructs ComponentMBean object.
   * 
   * @param container The managing container.
   * @param component The component to be managed.
   * @param id The identifier of the component.
   * @param configID The configuration key associated with the component to be managed.
   * @throws Exception If any problem occurs obtaining component managed bean
   *         management information. 
   */
  public ComponentMBean(
      ContainerImpl container,
      IComponent component,
      String id,
      String configID)
    throws Exception
  {
    super(container, component, id, configID);

    // m_metricsManager is declared without an initializer, so a manager created while super() runs
    // (through ContextImpl.initMetricsManagement) is still set here. Adding "= null" to the
    // declaration would clear it after super() returns and skip all metrics setup.
    if (m_metricsManager != null)
    {
      // Metric attributes and operations are advertised only when a manager exists. A component
      // that never calls initMetricsManagement exposes none of them.
      addMetricsOperations();

      // get metrics configuration and configure metrics using it.
      IElement componentConfig = m_componentContext.getConfiguration(true);
      // Intervals and the repeat setting are applied before metrics and alerts are enabled from
      // configuration. For a backup element they come from its primary.
      applyMetricsAttrs(componentConfig);
      // enable metrics from configuration
      enableMetricsAndAlertsFromConfiguration();
    }
  }

  /**
   * Add the metrics related operations to the management interface for the
   * managed bean. Many of these operations are trivially forwarded to the
   * MetricsManager.
   */
  private void addMetricsOperations()
  {
    // add metric attributes
    MBeanFeatureInfo mbInfo = null;
    // The advertised units (seconds and minutes) match the conversions in getAttribute and the
    // setters.
    mbInfo =
        new MBeanAttributeInfo("MetricsRefreshInterval",
            Integer.class.getName(),
            "Metrics refresh interval (in seconds)",
            true,
            true,
            false);
    m_attributes.add(mbInfo);
    mbInfo =
        new MBeanAttributeInfo("MetricsCollectionInterval",
            Integer.class.getName(),
            "Metrics collection interval (in minutes)",
            true,
            true,
            false);
    m_attributes.add(mbInfo);
    mbInfo =
        new MBeanAttributeInfo("RepeatMetricAlerts",
            Boolean.class.getName(),
            "Repeat metric alert notifications.",
            true,
            true,
            false);
    m_attributes.add(mbInfo);

    MBeanParameterInfo[] mbParamInfos = null;

    // getMetricsInfo
    m_operations.add(
        new MBeanOperationInfo(
            "getMetricsInfo",
            "Gets the meta-data for all metrics supported by this component.",
            IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
            IMetricInfo[].class.getName(),
            MBeanOperationInfo.INFO));

    // getEnabledMetrics
    mbParamInfos =
        new MBeanParameterInfo[] { new MBeanParameterInfo(
            "ids",
            IMetricIdentity[].class.getName(),
            "A list of metrics identities for which to get the enabled alerts.") };
    m_operations.add(
        new MBeanOperationInfo(
            "getEnabledMetrics",
            "Get the list of metric patterns that have been enabled for this component.",
            mbParamInfos,
            IMetricIdentity[].class.getName(),
            MBeanOperationInfo.INFO));

    // getActiveMetrics
    mbParamInfos = new MBeanParameterInfo[] { new MBeanParameterInfo(
        "ids",
        IMetricIdentity[].class.getName(),
        "A list of metrics identity patterns.") };
    m_operations.add(
        new MBeanOperationInfo(
            "getActiveMetrics",
            "Gets the the list of metrics currently active in this component.",
            mbParamInfos,
            IMetricIdentity[].class.getName(),
            MBeanOperationInfo.INFO));

    // getMetricsData
    mbParamInfos =
        new MBeanParameterInfo[]
        {
          new MBeanParameterInfo(
              "ids",
              IMetricIdentity[].class.getName(),
              "A list of active metrics, either individual metrics or instances."),
          new MBeanParameterInfo(
              "returnTriggeredAlerts",
              Boolean.class.getName(),
              "If true, each metric returned should include a list of "
              + "triggered (exceeded) alerts for these metrics.")
        };
    m_operations.add(
        new MBeanOperationInfo(
            "getMetricsData",
            "Gets metric values for a given set of metrics. If a requested metric "
            + "was not enabled or is otherwise unknown, then no data for that "
            + "metric will be included in the results.",
            mbParamInfos,
            IMetricsData.class.getName(),
            MBeanOperationInfo.INFO));

    // enableMetrics
    mbParamInfos =
        new MBeanParameterInfo[]
        {
          new MBeanParameterInfo(
              "ids",
              IMetricIdentity[].class.getName(),
              "A list of metrics identity patterns.")
        };
    m_operations.add(
        new MBeanOperationInfo(
            "enableMetrics",
            "Enable the given set of dynamic metrics.",
            mbParamInfos,
            Void.class.getName(),
            MBeanOperationInfo.ACTION));

    // disableMetrics
    mbParamInfos =
        new MBeanParameterInfo[]
        {
          new MBeanParameterInfo(
              "ids",
              IMetricIdentity[].class.getName(),
              "A list of metrics identity patterns.")
        };
    m_operations.add(
        new MBeanOperationInfo(
            "disableMetrics",
            "Disable the given set of dynamic metrics.",
            mbParamInfos,
            Void.class.getName(),
            MBeanOperationInfo.ACTION));

    // resetMetrics
    m_operations.add(
        new MBeanOperationInfo(
            "resetMetrics",
            "Reset all metrics to their initial state.",
            IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
            Void.class.getName(),
            MBeanOperationInfo.ACTION));

    // getInstanceMetricNames
    IMetricInfo[] infos = m_metricsManager.getMetricsInfo();
    // Only one getInstanceMetricNames operation is added, however many instance metrics exist. The
    // break keeps the operation infos free of duplicates.
    for (int i = 0; i < infos.length; i++)
    {
      if (infos[i].isInstanceMetric())
      {
        mbParamInfos =
            new MBeanParameterInfo[]
            {
              new MBeanParameterInfo(
                  "id",
                  IMetricIdentity.class.getName(),
                  "The instance metric parent identity.")
            };
        m_operations.add(
            new MBeanOperationInfo(
                "getInstanceMetricNames",
                "Get the instance names to which the given instance metric may be applied. "
                + "An array of instance names. If there are no instances the broker will "
                + "a zero length array. If the metric identity is either unknown or not "
                + "that of an instance metric, then the broker will return null.",
                mbParamInfos,
                String[].class.getName(),
                MBeanOperationInfo.INFO));
        break;
      }
    }

    // determine if we need to add alerts management operations
    boolean bSupportsAlerts = false;
    // Alert operations are added only if at least one metric supports a high or low threshold.
    for (int i = 0; i < infos.length; i++)
    {
      if (infos[i].supportsHighThresholdAlerts()
          || infos[i].supportsLowThresholdAlerts())
      {
        bSupportsAlerts = true;
        break;
      }
    }

    if (bSupportsAlerts)
    {
      // getEnabledAlerts
      mbParamInfos =
          new MBeanParameterInfo[]
          {
            new MBeanParameterInfo(
                "ids",
                IMetricIdentity[].class.getName(),
                "A list of metrics identities for which to get the enabled alerts.")
          };
      m_operations.add(
          new MBeanOperationInfo(
              "getEnabledAlerts",
              "Get all metric threshold alerts enabled by this component.",
              mbParamInfos,
              IAlert[].class.getName(),
              MBeanOperationInfo.INFO));
      // enableAlerts
      mbParamInfos =
          new MBeanParameterInfo[]
          {
            new MBeanParameterInfo("alerts",
                IAlert[].class.getName(),
                "A list of alerts to enable.")
          };
      m_operations.add(
          new MBeanOperationInfo(
              "enableAlerts",
              "Enable threshold alerts on a metric.",
              mbParamInfos,
              Void.class.getName(),
              MBeanOperationInfo.ACTION));
      // disableAlerts
      mbParamInfos =
          new MBeanParameterInfo[]
          {
            new MBeanParameterInfo("alerts",
                IAlert[].class.getName(),
                "A list of alerts to disable.")
          };
      m_operations.add(
          new MBeanOperationInfo(
              "disableAlerts",
              "Disable threshold alerts on a metric.",
              mbParamInfos,
              Void.class.getName(),
              MBeanOperationInfo.ACTION));
    }

    // One notification info is added per alert-capable metric, typed by category text,
    // SUBCATEGORY_TEXT[4] and the metric's name.
    for (int infoIndex = 0; infoIndex < infos.length; infoIndex++)
    {
      if (infos[infoIndex].supportsHighThresholdAlerts()
          || infos[infoIndex].supportsLowThresholdAlerts())
      {
        // metrics named under the system category raise system alerts, others category 2
        short category = 0;
        // Only the first name component decides the category.
        if (infos[infoIndex].getMetricIdentity().getNameComponents()[0].equals(
            INotification.CATEGORY_TEXT[0]))
        {
          category = 0;
        }
        else
        {
          category = 2;
        }
        String[] notifTypes =
        {
          INotification.CATEGORY_TEXT[category],
          INotification.SUBCATEGORY_TEXT[4],
          infos[infoIndex].getMetricIdentity().getName(),
        };
        m_notifications.add(new MBeanNotificationInfo(
            notifTypes,
            "com.bradetec.mf.jmx.client.MFNotification",
            "Alert for metric "
                + infos[infoIndex].getMetricIdentity().getName()));
      } // if
    } // for
  }

  /**
   * Enable any metrics and alerts specified in the configuration at startup time.
   * 
   * @throws Exception
   */
  private void enableMetricsAndAlertsFromConfiguration()
    throws Exception
  {
    // ENABLED_METRICS goes through internalInvoke, so the superclass also sees an enableMetrics
    // call. ENABLED_ALERTS below goes straight to the manager.
    IAttributeSet emas = getEnabledMetricsOrAlertsFromConfiguration("ENABLED_METRICS");
    if (emas != null)
    {
      IMetricIdentity[] metricIDs = createMetricIds(emas);
      // An empty list causes no call at all.
      if (metricIDs.length > 0)
      {
        internalInvoke(
            "enableMetrics",
            new Object[] { metricIDs },
            new String[] { METRIC_IDENTITY_ARRAY_CLASSNAME });
      }
    }

    IAttributeSet eaas = getEnabledMetricsOrAlertsFromConfiguration("ENABLED_ALERTS");
    if (eaas != null)
    {
      IAlert[] alerts = createAlerts(eaas);
      if (alerts.length > 0)
      {
        m_metricsManager.enableAlerts(alerts);
      }
    }
  }

  /**
   * Get configuration data containing the enabled metrics or alerts for the component. 
   * 
   * @param attributeName The name of the enabled metrics or alerts attribute
   * @return The attribute set, or null if none is configured for the component.
   */
  private IAttributeSet getEnabledMetricsOrAlertsFromConfiguration(
      String attributeName)
  {
    IAttributeSet mas = null;
    // The enabled lists are read from the container's configuration element, not from the
    // component's own element.
    IElementIdentity containerIdentity =
        m_container.getContainerIdentity().getConfigIdentity();
    IElement containerCE =
        m_componentContext.getConfiguration(containerIdentity.getName(), true);
    IAttributeSet containerAS = containerCE.getAttributes();
    String compID = m_componentName.getComponentName();
    if ("AGENT".equals(compID))
    {
      // The AGENT component keeps its lists directly on the container's attribute set. Every other
      // component keeps them under COMPONENTS, keyed by its component name.
      mas = (IAttributeSet) containerAS.getAttribute(attributeName);
    }
    else
    {
      IAttributeSet componentAS =
          (IAttributeSet) containerAS.getAttribute("COMPONENTS");
      HashMap map = componentAS.getAttributes();
      IAttributeSet spas = (IAttributeSet) map.get(compID);
      if (spas == null)
      {
        // A component not listed under COMPONENTS has nothing enabled from configuration.
        return null;
      }
      mas = (IAttributeSet) spas.getAttribute(attributeName);
    }
    return mas;
  }

  /**
   * Create metric IDs from MetricAttributes
   * 
   * @param metricsAS
   * @return IMetricIdentity[]
   */
  private IMetricIdentity[] createMetricIds(IAttributeSet metricsAS)
  {
    HashMap metricsMap = metricsAS.getAttributes();
    Iterator iterator = metricsMap.values().iterator();
    ArrayList metricIDList = new ArrayList();
    while (iterator.hasNext())
    {
      // Every value in the set is taken as a metric name string, and a value of another type
      // throws ClassCastException. The result follows HashMap iteration order, not configuration
      // order.
      String metricName = (String) iterator.next();
      IMetricIdentity metricID =
          MetricsFactory.createMetricIdentity(metricName);
      metricIDList.add(metricID);
    }
    return ((IMetricIdentity[]) metricIDList.toArray(
        new IMetricIdentity[metricIDList.size()]));
  }

  /**
   * Create alerts from alert attribute sets.
   * 
   * @param alertsAS
   * @return The alerts built from the high and low thresholds.
   */
  private IAlert[] createAlerts(IAttributeSet alertsAS)
  {
    HashMap alertsMap = alertsAS.getAttributes();
    Iterator itor = alertsMap.values().iterator();
    ArrayList alertsList = new ArrayList();
    while (itor.hasNext())
    {
      Object attr = itor.next();
      // Entries that are not AttributeSet instances are skipped.
      if (attr instanceof AttributeSet)
      {
        AttributeSet alertAS = (AttributeSet) attr;
        AttributeName compoundName = alertAS.getCompoundName();
        // The metric name is the last component of the alert set's compound name. For components
        // a, b, c, the metric is c.
        String metricName =
            (String) compoundName.getComponent(compoundName.getComponentCount() - 1);
        IMetricIdentity metricID =
            MetricsFactory.createMetricIdentity(metricName);
        Object thresholds = alertAS.getAttribute("HIGH_THRESHOLDS");
        // A missing or non-string HIGH_THRESHOLDS value adds no high alerts. True marks high
        // thresholds here, and false below marks low ones.
        if (thresholds instanceof String)
        {
          IAlert[] alerts =
              MetricsFactory.createAlerts(
                  metricID,
                  true,
                  (String) thresholds);
          for (int j = 0; j < alerts.length; j++)
          {
            alertsList.add(alerts[j]);
          }
        }
        thresholds = alertAS.getAttribute("LOW_THRESHOLDS"); //$NON-NLS-1$
        if (thresholds instanceof String)
        {
          IAlert[] alerts =
              MetricsFactory.createAlerts(
                  metricID,
                  false,
                  (String) thresholds);
          for (int j = 0; j < alerts.length; j++)
          {
            alertsList.add(alerts[j]);
          }
        }
      } // if
    } // while
    return ((IAlert[]) alertsList.toArray(new IAlert[alertsList.size()]));
  }

  /**
   * This method is used to obtain a context to be passed to the managed
   * component on initialization.
   * 
   * @return The context.
   */
  IComponentContext getContext()
  {
    // A new context object is created on each call. It keeps no state of its own and forwards
    // everything to this bean.
    return new ContextImpl();
  }

  /**
   * @see AbstractMBean#cleanup()
   */
  final void cleanup()
  {
    // Superclass cleanup runs before the metrics manager is cleaned up.
    super.cleanup();

    if (m_metricsManager != null)
    {
      m_metricsManager.cleanup();
      // Once the field is null, getAttribute reports the default values and initMetricsManagement
      // may be called again.
      m_metricsManager = null;
    }
  }

  /**
   * @see javax.management.DynamicMBean#getAttribute(java.lang.String)
   */
  public Object getAttribute(String name)
    throws AttributeNotFoundException,
    MBeanException,
    ReflectionException
  {
    // get info and perform duplicate classic JMX attribute expectations
    MBeanAttributeInfo info = super.getAttributeInfo(name);
    if (info == null)
    {
      throw new AttributeNotFoundException(name
          + " is not a valid attribute.");
    }
    if (!info.isReadable())
    {
      throw new AttributeNotFoundException(name
          + " is not a readable attribute.");
    }

    if (name.equals("MetricsRefreshInterval"))
    {
      // The manager works in milliseconds, but the attribute is in seconds. 20000 gives 20, and
      // integer division truncates, so 20999 also gives 20. The defaults are returned only when no
      // manager exists.
      int refreshInterval = 20; // in seconds, 20 seconds is default
      if (m_metricsManager != null)
      {
        long ri = m_metricsManager.getRefreshInterval();
        refreshInterval = (int) (ri / 1000L);
      }
      return new Integer(refreshInterval);
    }
    else if (name.equals("MetricsCollectionInterval"))
    {
      // 600000 ms gives 10 minutes; 659999 also gives 10.
      int collectionInterval = 10; // in minutes, 10 minutes is default
      if (m_metricsManager != null)
      {
        long ci = m_metricsManager.getCollectionInterval();
        collectionInterval = (int) (ci / 60000L);
      }
      return new Integer(collectionInterval);
    }
    else if (name.equals("RepeatMetricAlerts"))
    {
      boolean repeatAlerts = false; // false is default
      if (m_metricsManager != null)
      {
        repeatAlerts = m_metricsManager.getRepeatMetricAlerts();
      }
      return new Boolean(repeatAlerts);
    }
    else
    {
      return super.getAttribute(name);
    }
  }

  /** 
   * Sets the value of a specific attribute of a named management bean.
   * <P>
   * The metrics attributes are handled here; all other attributes are
   * delegated to the superclass.
   * 
   * @param attribute Identifies the attribute to be set and the new value.
   * @throws AttributeNotFoundException If the targeted attribute is not
   *         exposed by the resources management interface.
   * @throws InvalidAttributeValueException If the metrics manager rejects
   *         the new value.
   * @throws MBeanException
   * @throws ReflectionException
   */
  public void setAttribute(Attribute attribute)
    throws AttributeNotFoundException,
    InvalidAttributeValueException,
    MBeanException,
    ReflectionException
  {
    String name = attribute.getName();

    // Each metrics attribute is validated against its MBeanAttributeInfo and converted before the
    // cast to Integer or Boolean.
    if (name.equals("MetricsRefreshInterval"))
    {
      MBeanAttributeInfo info = validateAttribute(name);
      Object value = getAttributeValue(attribute, info);
      setRefreshInterval(name, (Integer) value);
    }
    else if (name.equals("MetricsCollectionInterval"))
    {
      MBeanAttributeInfo info = validateAttribute(name);
      Object value = getAttributeValue(attribute, info);
      setCollectionInterval(name, (Integer) value);
    }
    else if (name.equals("RepeatMetricAlerts"))
    {
      MBeanAttributeInfo info = validateAttribute(name);
      Object value = getAttributeValue(attribute, info);
      setRepeatMetricAlerts(name, (Boolean) value);
    }
    else
    {
      super.setAttribute(attribute);
    }
  }

  /**
   * Dynamic attribute setter method
   * 
   * @param name String
   * @param refreshInterval Integer
   * @throws InvalidAttributeValueException
   */
  private void setRefreshInterval(String name, Integer refreshInterval)
    throws InvalidAttributeValueException
  {
    // Seconds to milliseconds: 30 gives 30000.
    long ri = 1000L * refreshInterval.longValue();
    try
    {
      
      // Without a metrics manager, the new value is dropped and no error is raised.
      if (m_metricsManager != null)
      {
        int traceMask = m_component.getTraceMask();
        long originalValue = 0L;
        // Trace bit 2 logs the change, and bit 1 adds the old and new values. The old value is
        // read before the set because it cannot be recovered afterwards.
        if ((traceMask & 3) > 0)
        {
          originalValue = m_metricsManager.getRefreshInterval();
        }
        
        m_metricsManager.setRefreshInterval(ri);
        
        if ((traceMask & 2) > 0)
        {
          StringBuffer msg = new StringBuffer("Set attribute [" + name + "]");
          if ((traceMask & 1) > 0)
          {
            // The old value is converted back to seconds for the log, so 20000 gives 20.
            int oldVal = (int) (originalValue / 1000L);
            msg.append(", values...");
            msg.append(IContainer.NEWLINE).append("\tOriginal value = ").append(oldVal);
            msg.append(IContainer.NEWLINE).append("\tNew value      = ").append(refreshInterval.intValue());
          }
          // The change is logged at severity 7.
          logMessage(msg.toString(), 7);
        }
      }
    }
    catch (MFException mfe)
    {
      // Any MFException from the manager becomes an InvalidAttributeValueException; the original
      // exception is not attached.
      throw new InvalidAttributeValueException();
    }
  }

  /**
   * Dynamic attribute setter method
   * 
   * @param name String
   * @param collectionInterval Integer
   * @throws InvalidAttributeValueException
   */
  private void setCollectionInterval(String name, Integer collectionInterval)
    throws InvalidAttributeValueException
  {
    // Minutes to milliseconds: 5 gives 300000.
    long ci = 60000L * collectionInterval.longValue();
    try
    {
      if (m_metricsManager != null)
      {
        int traceMask = m_component.getTraceMask();
        long originalValue = 0L;
        if ((traceMask & 3) > 0)
        {
          originalValue = m_metricsManager.getCollectionInterval();
        }

        m_metricsManager.setCollectionInterval(ci);
        
        if ((traceMask & 2) > 0)
        {
          StringBuffer msg = new StringBuffer("Set attribute [" + name + "]");
          if ((traceMask & 1) > 0)
          {
            // The old value is converted back to minutes for the log, so 600000 gives 10.
            int oldVal = (int) (originalValue / 60000L);
            msg.append(", values...");
            msg.append(IContainer.NEWLINE).append("\tOriginal value = ").append(oldVal);
            msg.append(IContainer.NEWLINE).append("\tNew value      = ").append(collectionInterval.intValue());
          }
          logMessage(msg.toString(), 7);
        }
      }
    }
    catch (MFException mfe)
    {
      // As with the refresh interval, a manager MFException becomes a bare
      // InvalidAttributeValueException.
      throw new InvalidAttributeValueException();
    }
  }

  /**
   * Dynamic attribute setter method
   * 
   * @param name String
   * @param repeatMetricAlerts boolean
   * @throws InvalidAttributeValueException
   */
  private void setRepeatMetricAlerts(String name, Boolean repeatMetricAlerts)
    throws InvalidAttributeValueException
  {
    try
    {
      if (m_metricsManager != null)
      {
        int traceMask = m_component.getTraceMask();
        boolean originalValue = false;
        // Same trace rules as the interval setters. The old value is captured before the set.
        if ((traceMask & 3) > 0)
        {
          originalValue = m_metricsManager.getRepeatMetricAlerts();
        }
        m_metricsManager.setRepeatMetricAlerts(repeatMetricAlerts);
        if ((traceMask & 2) > 0)
        {
          StringBuffer msg = new StringBuffer("Set attribute [" + name + "]");
          if ((traceMask & 1) > 0)
          {
            msg.append(", values...");
            msg.append(IContainer.NEWLINE).append("\tOriginal value = ").append(originalValue);
            msg.append(IContainer.NEWLINE).append("\tNew value      = ").append(repeatMetricAlerts.booleanValue());
          }
          logMessage(msg.toString(), 7);
        }

      }
    }
    catch (MFException mfe)
    {
      throw new InvalidAttributeValueException();
    }
  }

  /**
   * Generic method invocation interception. Metrics and alerts operations are
   * delegated to the metrics manager; anything not handled here is passed to
   * the superclass.
   * 
   * @param operationName String
   * @param params Object[]
   * @param signature String[]
   * @return Object
   * @throws Exception
   */
  Object internalInvoke(String operationName, Object[] params, String[] signature)
    throws Exception
  {
    // target and method information necessary for invocation delegation
    Object target = null;
    Method method = null;

    // Each branch matches both the operation name and the exact parameter class names. A known
    // name with any other signature matches no branch and goes to the superclass unchanged.
    try
    {
      // check generic operation expectations
      if (operationName.equals("clearError") && signature.length == 0)
      {
        target = this;
        method = CLEAR_ERROR_METHOD;
      }
      else if (operationName.equals("handleNotification")
          && signature.length == 1
          && signature[0].equals(NOTIFICATION_CLASSNAME))
      {
        target = this;
        method = HANDLE_NOTIFICATION_METHOD;
      }
      // check metrics operation expectations
      else if (operationName.equals("getMetricsInfo") && signature.length == 0)
      {
        // For branches that only pick a target, a null metrics manager leaves target null, so the
        // operation falls through to super.internalInvoke.
        target = m_metricsManager;
        method = GET_METRICS_INFO_METHOD;
      }
      else if (operationName.equals("enableMetrics")
          && signature.length == 1
          && signature[0].equals(METRIC_IDENTITY_ARRAY_CLASSNAME))
      {
        // The manager is invoked directly, and its returned ids replace the caller's array.
        // Because target stays null, the call also reaches super.internalInvoke as enableMetrics,
        // now carrying the ids the manager returned rather than the caller's patterns.
        IMetricIdentity[] ids =
            (IMetricIdentity[]) internalInvoke(
                m_metricsManager,
                operationName,
                ENABLE_METRICS_METHOD,
                params);
        params[0] = ids;
      }
      else if (operationName.equals("disableMetrics")
          && signature.length == 1
          && signature[0].equals(METRIC_IDENTITY_ARRAY_CLASSNAME))
      {
        // Same pattern as enableMetrics: params[0] is overwritten with the manager's result before
        // the operation falls through to the superclass.
        IMetricIdentity[] ids =
            (IMetricIdentity[]) internalInvoke(
                m_metricsManager,
                operationName,
                DISABLE_METRICS_METHOD,
                params);
        params[0] = ids;
      }
      else if (operationName.equals("getActiveMetrics")
          && signature.length == 1
          && signature[0].equals(METRIC_IDENTITY_ARRAY_CLASSNAME))
      {
        target = m_metricsManager;
        method = GET_ACTIVE_METRICS_METHOD;
      }
      else if (operationName.equals("getEnabledMetrics")
          && signature.length == 1
          && signature[0].equals(METRIC_IDENTITY_ARRAY_CLASSNAME))
      {
        target = m_metricsManager;
        method = GET_ENABLED_METRICS_METHOD;
      }
      else if (operationName.equals("getMetricsData")
          && signature.length == 2
          && signature[0].equals(METRIC_IDENTITY_ARRAY_CLASSNAME)
          && signature[1].equals(Boolean.class.getName()))
      {
        target = m_metricsManager;
        method = GET_METRICS_DATA_METHOD;
      }
      else if (operationName.equals("resetMetrics") && signature.length == 0)
      {
        target = m_metricsManager;
        method = RESET_METRICS_METHOD;
      }
      // check alerts operation expectations
      else if (operationName.equals("getEnabledAlerts")
          && signature.length == 1
          && signature[0].equals(METRIC_IDENTITY_ARRAY_CLASSNAME))
      {
        target = m_metricsManager;
        method = GET_ENABLED_ALERTS_METHOD;
      }
      else if (operationName.equals("enableAlerts")
          && signature.length == 1
          && signature[0].equals(ALERT_ARRAY_CLASSNAME))
      {
        target = m_metricsManager;
        method = ENABLE_ALERTS_METHOD;
      }
      else if (operationName.equals("disableAlerts")
          && signature.length == 1
          && signature[0].equals(ALERT_ARRAY_CLASSNAME))
      {
        target = m_metricsManager;
        method = DISABLE_ALERTS_METHOD;
      }
      else if (operationName.equals("replaceEnabledMetrics")
          && signature.length == 1
          && signature[0].equals(METRIC_IDENTITY_ARRAY_CLASSNAME))
      {
        // The manager returns two arrays. Element 0 is passed to the superclass as a
        // disableMetrics call. Element 1 then replaces the parameter, and the operation is renamed
        // to enableMetrics. Target stays null, so the super.internalInvoke at the end of this
        // method carries out the enable step.
        IMetricIdentity[][] ids =
            (IMetricIdentity[][]) internalInvoke(
                m_metricsManager,
                operationName,
                REPLACE_ENABLED_METRICS_METHOD,
                params);
        params[0] = ids[0];
        super.internalInvoke("disableMetrics", params, signature);
        params[0] = ids[1];
        operationName = "enableMetrics";
      }
      else if (operationName.equals("replaceEnabledAlerts")
          && signature.length == 1
          && signature[0].equals(ALERT_ARRAY_CLASSNAME))
      {
        target = m_metricsManager;
        method = REPLACE_ENABLED_ALERTS_METHOD;
      }

      // see if we have a target delegation target
      if (target != null)
      {
        // delegate operation to obtained target and return result, if any
        return internalInvoke(target, operationName, method, params);
      }
    }
    catch (MFException e)
    {
      // MF exceptions are caught ahead of the generic handlers, so they are passed on without
      // being wrapped again.
      super.throwWrappedExceptionOnUnload(e);
    }
    catch (MFRuntimeException e)
    {
      super.throwWrappedExceptionOnUnload(e);
    }
    catch (RuntimeException e)
    {
      // Exception classes whose names start with "java." are handed on as they are first. Anything
      // else is linked into an MFRuntimeException, which is then passed on in its place.
      if (e.getClass().getName().startsWith("java."))
      {
        super.throwWrappedExceptionOnUnload(e);
      }
      MFRuntimeException mfe = new MFRuntimeException();
      mfe.setLinkedException(e);
      super.throwWrappedExceptionOnUnload(mfe);
    }
    catch (Exception e)
    {
      // Same rule for checked exceptions, except that non-"java." classes are linked into an
      // MFException.
      if (e.getClass().getName().startsWith("java."))
      {
        super.throwWrappedExceptionOnUnload(e);
      }
      MFException mfe = new MFException();
      mfe.setLinkedException(e);
      super.throwWrappedExceptionOnUnload(mfe);
    }
    catch (OutOfMemoryError e)
    {
      // This catch must stay before the Error catch, because Java rejects a subclass catch placed
      // after its superclass. It logs at level 1 and rethrows the same error.
      logMessage(
          "Failed operation [" + operationName + "] due to insufficient memory...",
          e,
          1);
      // re-throw error
      throw e;
    }
    catch (Error e)
    {
      logMessage(
          "Failed operation [" + operationName + "], trace follows...",
          e,
          1);
      // Errors are never wrapped; they are logged and rethrown unchanged.
      throw e;
    }

    // if we have not yet found and delegated the operation invocation to a target
    // object then delegate the request to the super class for handling.
    return super.internalInvoke(operationName, params, signature);
  }

  /**
   * This method is called upon a registration request from the managed
   * component to enable metrics management.
   * 
   * @param metricInfos The metric meta-data for the component.
   * @return An interface for component registration of metrics.
   */
  IMetricsRegistrar initMetricsManagement(IMetricInfo[] metricInfos)
  {
    // Only one metrics manager per bean is allowed; a second registration fails rather than
    // replacing the first. cleanup() sets the field back to null.
    if (m_metricsManager != null)
    {
      throw new IllegalStateException("Metrics management already initialized");
    }

    // create metrics manager
    try
    {
      // The manager class is loaded by name through the component's class loader and built
      // reflectively from its IMetricInfo[] constructor. Any failure, including a missing
      // constructor, surfaces as an MFRuntimeException with the cause linked.
      Class metricsManagerClass =
          m_componentClassLoader.loadClass(MetricsManager.class.getName());
      Constructor constructor =
          metricsManagerClass.getConstructor(new Class[] { IMetricInfo[].class });
      m_metricsManager =
          (IMetricsManager) constructor.newInstance(new Object[] { metricInfos });

    }
    catch (Exception e)
    {
      MFRuntimeException mfe =
          new MFRuntimeException("Failed to initialize metrics management");
      mfe.setLinkedException(e);
      throw mfe;
    }

    m_metricsManager.init(m_componentContext);

    // The object built above must also implement IMetricsRegistrar, or this cast throws
    // ClassCastException.
    return (IMetricsRegistrar) m_metricsManager;
  }

  /**
   * Handle a element change event.
   * @see AbstractMBean#handleElementChange(IElementChange)
   */
  void handleElementChange(IElementChange change)
  {
    // extract the changed element from the change
    IBasicElement element = change.getElement();
    String configID = element.getIdentity().getName();
    // && binds tighter than ||. The change applies when it is this bean's own element, or when
    // this bean's config ID is under /backupmanager/ and the changed element is under /manager/.
    // For example, a bean with "/backupmanager/b1" reacts to a change on "/manager/x".
    if (configID.equals(super.getConfigID())
        || super.getConfigID().startsWith("/backupmanager/")
        && configID.startsWith("/manager/"))
    {
      // cast to delta element, if possible; otherwise it is a create change.
      if (element instanceof IDeltaElement)
      {
        IDeltaElement changes = (IDeltaElement) element;
        IDeltaAttributeSet attrs =
            (IDeltaAttributeSet) changes.getDeltaAttributes();

        // get list of modified attributes
        String[] mods = attrs.getModifiedAttributesNames();

        // determine if changes are managed metrics related
        try
        {
          for (int i = 0; i < mods.length; i++)
          {
            // Only a nested METRICS delta is handled. The attrs variable is replaced by that
            // nested set for the calls below.
            if (mods[i].equals("METRICS")
                && attrs.getNewValue("METRICS") instanceof IDeltaAttributeSet)
            {
              // if so, process the modified metrics attributes
              attrs = (IDeltaAttributeSet) attrs.getNewValue("METRICS");
              // New names are processed before modified ones, and deletions last, so a deletion's
              // defaults are the final word.
              handleModifiedMetricsAttrs(attrs.getNewAttributesNames(), attrs);
              handleModifiedMetricsAttrs(attrs.getModifiedAttributesNames(), attrs);
              handleDeletedMetricsAttrs(attrs.getDeletedAttributesNames());
            }
          }
        }
        catch (Exception e)
        {
          // Failures are logged at level 2 and not rethrown, so super.handleElementChange below
          // still runs.
          m_componentContext.logMessage("Error modifying "
              + m_componentName.getComponentName()
              + " runtime from configuration change, trace follows...",
              e,
              2);
        }
      }
      else
      {
        // A non-delta element is applied in full, including defaults for any missing settings.
        applyMetricsAttrs((IElement) element);
      }
    }

    // allow super-class to handle delegation
    super.handleElementChange(change);
  }

  /**
   * Set applicable metrics attributes from element
   * 
   * @param element
   */
  private void applyMetricsAttrs(IElement element)
  {
    IAttributeSet amAttributes = element.getAttributes();
    // Backup case
    if (element.getIdentity().getName().startsWith("/backupmanager/"))
    {
      // A backup manager element is not read for its own metrics settings. They come from the
      // primary element named by the reference. If a reference is missing, the method returns and
      // the manager's current settings stay.
      IAttributeSet backupRefs =
          (IAttributeSet) amAttributes.getAttribute("CONFIG_ELEMENT_REFERENCES");
      if (backupRefs == null)
      {
        return;
      }
      Reference primaryRef =
          (Reference) backupRefs.getAttribute("PRIMARY_AM_CONFIG_ELEMENT_REF");
      if (primaryRef == null)
      {
        return;
      }
      IElement primaryEl =
          m_componentContext.getConfiguration(primaryRef.getElementName(), true);
      amAttributes = primaryEl.getAttributes();
    }
    // Backup case
    else if (element.getIdentity().getName().startsWith("/mq/backupbrokers/"))
    {
      // Same redirection for backup broker elements, using PRIMARY_CONFIG_ELEMENT_REF.
      IAttributeSet backupRefs =
          (IAttributeSet) amAttributes.getAttribute("CONFIG_ELEMENT_REFERENCES");
      if (backupRefs == null)
      {
        return;
      }
      Reference primaryRef =
          (Reference) backupRefs.getAttribute("PRIMARY_CONFIG_ELEMENT_REF");
      if (primaryRef == null)
      {
        return;
      }
      IElement primaryEl =
          m_componentContext.getConfiguration(primaryRef.getElementName(), true);
      amAttributes = primaryEl.getAttributes();
    }

    try
    {
      IAttributeSet metricsAS = (IAttributeSet) amAttributes.getAttribute("METRICS");
      if (m_metricsManager != null)
      {
        if (metricsAS != null)
        {
          Integer refreshInterval = (Integer) metricsAS.getAttribute("REFRESH_INTERVAL");
          Integer collectionInterval = (Integer) metricsAS.getAttribute("COLLECTION_INTERVAL");
          // Seconds and minutes are converted to milliseconds, and missing values give 20000 and
          // 600000 (10 minutes). REFRESH_INTERVAL 30 with COLLECTION_INTERVAL 5 gives 30000 and
          // 300000.
          long lRefreshInterval = (refreshInterval != null ? refreshInterval.longValue() * 1000L : 20000L);
          long lCollectionInterval = (collectionInterval != null ? collectionInterval.longValue() * 60000L : 600000L); 
          // Both intervals are set together in one call.
          m_metricsManager.setRefreshAndCollectionInterval(
              lRefreshInterval,
              lCollectionInterval);
          Boolean repeatAlerts = (Boolean) metricsAS.getAttribute("REPEAT_ALERT_NOTIFICATIONS");
          if (repeatAlerts != null)
          {
            m_metricsManager.setRepeatMetricAlerts(repeatAlerts);
          }
          else
          {
            // A missing REPEAT_ALERT_NOTIFICATIONS resets the flag to false, so removing it from
            // configuration turns repeats off.
            m_metricsManager.setRepeatMetricAlerts(false);
          }
        }
        else
        {
          // set defaults
          m_metricsManager.setRefreshAndCollectionInterval(20000L, 600000L);
          m_metricsManager.setRepeatMetricAlerts(false);
        }
      }
    }
    catch (Exception e)
    {
      // Failures, including a value of the wrong type, are logged at level 2. Settings applied
      // before the failure remain in effect.
      m_componentContext.logMessage(
          "Failed to configure metric settings, trace follows...",
          e,
          2);
    }
  }

  /**
   * Handle modified attributes for metrics related changes.
   * 
   * @param attributeNames The names of the new or modified metrics attributes
   * @param attrs IDeltaAttributeSet of modified metrics attributes
   * @throws Exception
   */
  private void handleModifiedMetricsAttrs(
      String[] attributeNames,
      IDeltaAttributeSet attrs)
    throws Exception
  {
    for (int i = 0; i < attributeNames.length; i++)
    {
      if (attributeNames[i].equals("REFRESH_INTERVAL")
          || attributeNames[i].equals("COLLECTION_INTERVAL"))
      {
        // getNewValue throws NotModifiedAttException for the interval that was not changed
        Integer newRefresh = null;
        Integer newCollection = null;
        try { newRefresh = (Integer) attrs.getNewValue("REFRESH_INTERVAL"); } catch (NotModifiedAttException e) { }
        try { newCollection = (Integer) attrs.getNewValue("COLLECTION_INTERVAL"); } catch (NotModifiedAttException e) { }
        // An interval absent from the delta keeps the manager's current value. When both names are
        // present, this block runs twice with the same result.
        long refreshInterval = (newRefresh != null
            ? newRefresh.longValue() * 1000L
            : m_metricsManager.getRefreshInterval());
        long collectionInterval = (newCollection != null
            ? newCollection.longValue() * 60000L
            : m_metricsManager.getCollectionInterval());
        m_metricsManager.setRefreshAndCollectionInterval(
            refreshInterval,
            collectionInterval);
      }
      if (attributeNames[i].equals("REPEAT_ALERT_NOTIFICATIONS"))
      {
        m_metricsManager.setRepeatMetricAlerts( (Boolean) attrs.getNewValue("REPEAT_ALERT_NOTIFICATIONS"));
      }
    }
  }

  /**
   * Handle deleted metrics attribute changes
   * 
   * @param attributeNames
   * @throws Exception
   */
  private void handleDeletedMetricsAttrs(String[] attributeNames)
    throws Exception
  {
    for (int i = 0; i < attributeNames.length; i++)
    {
      if (attributeNames[i].equals("REFRESH_INTERVAL")
          || attributeNames[i].equals("COLLECTION_INTERVAL"))
      {
        // set defaults
        long refreshInterval = 20000L;
        long collectionInterval = 600000L;
        m_metricsManager.setRefreshAndCollectionInterval(
            refreshInterval,
            collectionInterval);
      }
      if (attributeNames[i].equals("REPEAT_ALERT_NOTIFICATIONS"))
      {
        // Deleting the repeat setting restores false.
        m_metricsManager.setRepeatMetricAlerts(false);
      }
    }
  }

  /**
   * Adding a shared path is not supported here; this does nothing.
   * 
   * @param url
   */
  void addSharedPath(URL url) throws UnsupportedOperationException{}

  /**
   * Registering a shared class name is not supported here; this does nothing.
   * 
   * @param classname
   */
  void addSharedClassname(String classname) throws UnsupportedOperationException {}

  /**
   * Inner class to implement context...simply forwards the work back to
   * the outer class for processing.
   */
  public class ContextImpl 
    implements IComponentContext, IChangeRegistration
  {
    /**
     * Returns the initial naming context.
     */
    public Context getInitialContext()
    {
      // ComponentMBean.super calls the AbstractMBean versions directly. An override of one of
      // these methods added to ComponentMBean would not be reached through the context.
      return ComponentMBean.super.getInitialContext();
    }

    /**
     * Sends a notification.
     */
    public void sendNotification(INotification notification)
    {
      ComponentMBean.super.sendNotification(notification);
    }

    /**
     * Returns the name of the component.
     *
     * @return The component name.
     */
    public ICanonicalName getComponentName()
    {
      return ComponentMBean.this.m_componentName;
    }

    /**
     * Registers a temporary runtime configuration for the component.
     *
     * @param configuration The configuration element to be offered as a
     * runtime configuration of the component
     */
    public void setRuntimeConfiguration(IDirElement configuration)
    {
      ComponentMBean.super.setRuntimeConfiguration(configuration);
    }

    /** 
     * Obtains an element representing the the current configuration for the
     * component.
     *
     * @param acceptsChanges true, if the caller wants any changes.
     * 
     * @return The configuration element.
     */
    public IElement getConfiguration(boolean acceptsChanges)
    {
      return ComponentMBean.super.getConfiguration(null, acceptsChanges);
    }

    /** 
     * Obtains an element representing the the current configuration for the
     * identified configuration.
     *
     * @param configID The configuration identifier 
     * @param acceptsChanges true, if the caller wants any changes.
     *
     * @return The requested configuration element.
     */
    public IElement getConfiguration(String configID, boolean acceptsChanges)
    {
      return ComponentMBean.super.getConfiguration(configID, acceptsChanges);
    }

    /**
     * Obtains an element representing the the current configuration for the
     * identified configuration.
     *
     * @param configid The configuration identifier
     * @param acceptsChanges true, if the caller wants any changes.
     * @param alwaysFromDS flag to always fetch from DS instead of local cache.
     *
     * @return The requested configuration element.
     */
    public IElement getConfiguration(String configid, boolean acceptsChanges, boolean alwaysFromDS)
    {
      return ComponentMBean.super.getConfiguration(configid, acceptsChanges, alwaysFromDS);
    }

    /**
     * Checks whether a configuration exists for a file based component.
     * 
     * @param filename The file's name.
     *
     * @return The result of the check.
     */
    public int checkFSConfiguration(String filename)
    {
      return ComponentMBean.super.checkFSConfiguration(filename);
    }

    /** 
     * Obtains an element representing the the current configuration of a file
     * for the component.
     *
     * @param filename The file's name
     * @param acceptsChanges true, if the caller wants any changes.
     *
     * @return The requested file configuration.
     */
    public IElement getFSConfiguration(
        String filename,
        boolean acceptsChanges)
    {
      return ComponentMBean.super.getFSConfiguration(filename, acceptsChanges);
    }

    /**
     * Obtains an element representing the the current configuration of a file
     * for the component.
     *
     * @param filename The file's name.
     * @param acceptsChanges true, if the caller wants any changes.
     * @param alwaysFromDS flag to always fetch from DS instead of local cache.
     *        
     * @return The requested file configuration.
     */
    public IElement getFSConfiguration(String filename, boolean acceptsChanges, boolean alwaysFromDS)
    {
      return ComponentMBean.super.getFSConfiguration(filename, acceptsChanges, alwaysFromDS);
    }

    /**
     * Obtains a path suitable for local execution of I/O operations.
     *
     * @param baseDir The base path
     *
     * @return The local sub-directory in which local I/O may transpire.
     */
    public String getPrivateSubDir(String baseDir)
    {
      return ComponentMBean.super.getPrivateSubDir(baseDir);
    }

    /**
     * Registers for file date/time change operations for a specific file.
     *
     * @param filename The specific file of interest.
     *
     * @return The requested configuration element.
     */
    public IElement registerFileChangeInterest(String filename)
    {
      return ComponentMBean.super.registerFileChangeInterest(filename);
    }

    /**
     * Unregisters the interest in file date/time change operations.
     *
     * @param filename The specific file of interest.
     */
    public void unregisterFileChangeInterest(String filename)
    {
      ComponentMBean.super.unregisterFileChangeInterest(filename);
    }

    /** 
     * Obtains an array of elements representing the current configurations for
     * the identified components.
     *
     * @param configIDs The configuration identifiers.
     * @param acceptsChanges For each identifier, true if the caller wants any changes.
     *
     * @return The requested configuration elements.
     */
    public IElement[] getConfigurations(String[] configIDs, boolean[] acceptsChanges)
    {
      // on an execution thread, read the configurations as the administrative
      // user and restore the caller's user afterwards

      String currentUserID = TaskScheduler.getCurrentUserID();

      if (TaskScheduler.isExecutionThread())
      {
        ((TaskScheduler.ExecutionThread) Thread.currentThread()).setUserID(
            "Administrator");
      }

      // The caller's user ID is read before it is switched, and the finally block restores it even
      // if the read throws. Threads that are not execution threads keep their user throughout.
      try
      {
        return ComponentMBean.super.getConfigurations(
            configIDs,
            acceptsChanges);
      }
      finally
      {
        if (TaskScheduler.isExecutionThread())
        {
          ((TaskScheduler.ExecutionThread) Thread.currentThread()).setUserID(
              currentUserID);
        }
      }
    }

    /**
     * Not supported by this context.
     *
     * @return Always null.
     */
    public IElement[] getFSConfigurations(String[] configURLs, boolean acceptsChanges)
    {
      return null;
    }

    /** 
     * Obtains an array of elements representing the current configurations
     * of the specified type.
     *
     * @param configType The configuration type.
     * @param acceptsChanges true, if the caller wants any changes.
     * 
     * @return An array of the requested configurations.
     */
    public IElement[] getConfigurations(
        String configType,
        boolean acceptsChanges)
    {
      return ComponentMBean.super.getConfigurations(
          configType,
          acceptsChanges);
    }

    /**
     * Obtains a local file for the given path.
     *
     * @param path The file to supply.
     *  
     * @return The local instance of the file.
     * @throws MFException 
     */
    public File getLocalFile(String path) throws MFException
    {
      return ComponentMBean.super.getLocalFile(path);
    }

    /**
     * Creates a notification of the specified type. Of the system category,
     * only component start and stop notifications may be created.
     * 
     * @param category The category of the notification.
     * @param subCategory The sub-category of the notification.
     * @param eventName The event name of the notification.
     * @param severityLevel The severity level of the notification.
     * @see IContainer
     * @return The newly created notification.
     */
    public INotification createNotification(
        short category,
        String subCategory,
        String eventName,
        int severityLevel)
    {
      // check whether the incoming category is the system
      if (category == 0)
      {
        // check whether the incoming sub category is the component
        if (subCategory.equals(INotification.SUBCATEGORY_TEXT[0]))
        {
          // check whether the incoming event name is either stopped or started
          if (!eventName.equals(IComponentState.STATE_TEXT[3]) && !eventName.equals(
              IComponentState.STATE_TEXT[1]))
          {
            throw new IllegalArgumentException("Illegal to create system notifications");
          }
        }
        else
        {
          throw new IllegalArgumentException("Illegal to create system notifications");
        }
      }
      // Only category 0 is filtered. Within it, subcategory SUBCATEGORY_TEXT[0] is accepted only
      // with event name STATE_TEXT[3] or STATE_TEXT[1], the same triples advertised as default
      // notifications in the static initializer. Every other category passes straight through.
      return ComponentMBean.super.createNotification(category, subCategory, eventName, severityLevel);
    }
    
    /**
     * Logs a message with a described severity level.
     * 
     * @param message The providing component's message.
     * @param severityLevel The severity level of the message.
     * @see IContainer
     */
    public void logMessage(String message, int severityLevel)
    {
      ComponentMBean.super.logMessage(message, severityLevel);
    }

    /**
     * Logs a message with a severity level and an exception.
     * 
     * @param message The providing component's message.
     * @param exception A representative exception.
     * @param severityLevel The severity level of the message.
     * @see IContainer
     */
    public void logMessage(
        String message,
        Throwable exception,
        int severityLevel)
    {
      ComponentMBean.super.logMessage(message, exception, severityLevel);
    }

    /**
     * Logs an exception that is presenting an error condition with the component.
     * 
     * @param exception A representative exception.
     * @param severityLevel The severity level of the message.
     * @see IContainer
     */
    public void logMessage(Throwable exception, int severityLevel)
    {
      ComponentMBean.super.logMessage(exception, severityLevel);
    }

    /**
     * Register an error condition.
     * 
     * @param error String error name
     * @param severity One of the IContainer level severities
     * @see IContainer
     * @return The result of the registration.
     */
    public boolean registerErrorCondition(String error, int severity)
    {
      return ComponentMBean.super.registerErrorCondition(error, severity);
    }

    /**
     * Clear the current error condition for the component.
     */
    public void clearErrorCondition()
    {
      ComponentMBean.super.clearError();
    }

    /**
     * Schedule a task to execute after the given startTime.
     * @param runnable task to schedule
     * @param startTime when the task should be executed.
     */
    public void scheduleTask(Runnable runnable, Date startTime)
    {
      // Tasks scheduled through the context always pass false as the third argument.
      ComponentMBean.super.scheduleTask(runnable, startTime, false);
    }

    /**
     * Cancel a task that has not been executed.
     * @param runnable
     */
    public void cancelTask(Runnable runnable)
    {
      ComponentMBean.super.cancelTask(runnable);
    }

    /**
     * Initializes metrics for management.
     * @param metricInfos
     *
     * @return The metrics registrar to be utilized for registering metric observables.
     */
    public IMetricsRegistrar initMetricsManagement(IMetricInfo[] metricInfos)
    {
      // The ComponentMBean.this qualifier is required. An unqualified call would resolve to this
      // same inner method and recurse without end.
      return ComponentMBean.this.initMetricsManagement(metricInfos);
    }
    
    /**
     * Triggers the registered attribute change handlers.
     */
    public void fireAttributeChangeHandlers()
    {
      ComponentMBean.super.fireAttributeChangeHandlers();
    }
    
    /**
     * Register a change handler for a particular attribute.
     *
     * @param name name of the attribute
     * @param handler callback method
     */
    public void registerAttributeChangeHandler(
        AttributeName name,
        IAttributeChangeHandler handler)
    {
      ComponentMBean.super.registerAttributeChangeHandler(name, handler);
    }
    
    /**
     * Unregister an attribute change handler for a particular attribute.
     *
     * @param name name of the Attribute
     */
    public void unregisterAttributeChangeHandler(AttributeName name)
    {
      ComponentMBean.super.unregisterAttributeChangeHandler(name);
    }

    /**
     * Gets the container's configuration.
     * 
     * @param acceptsChanges <b>true</b>, if the caller accepts changes, else <b>false</b>.
     * @return An IElement representing the configuration of the container.
     */
    public IElement getContainerConfiguration(boolean acceptsChanges)
    {
      return ComponentMBean.super.getContainerConfiguration(acceptsChanges);
    }

    /**
     * Gets the deployment parameters associated with the component.
     * 
     * @return The deployment parameters attribute set.
     */
    public IAttributeSet getDeploymentParameters()
    {
      return ComponentMBean.super.getDeploymentParameters();
    }

    /**
     * Not supported by this context.
     * @param jmsConnection
     * @return Object
     */
    public Object setFaultDetectionConnection(Object jmsConnection) throws Exception
    {
      throw new UnsupportedOperationException();
    }
    
    /**
     * Process a container restart.
     */
    public void restartContainer() throws Exception
    {
      // Uses the container returned by ContainerImpl.getContainer() rather than this bean's
      // m_container field.
      IContainer container = ContainerImpl.getContainer();
      container.shutdown(
          14,
          true);
    }
  }
}
