package velnora;

import com.bradetec.mf.common.metrics.IMetric;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.IContainerState;
import com.bradetec.mf.common.runtime.IState;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.jmx.client.JMSConnectorAddress;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy;
import com.bradetec.mf.mgmtapi.runtime.IAgentProxy;
import com.bradetec.mf.mgmtapi.runtime.MFProxyFactory;

import java.util.Hashtable;

import javax.management.ObjectName;

/**
 * A small management command line over the management connector, answering the commands the
 * monitor uses with the text a user would read: "cc" changes to a context (a domain "Domain1", a
 * container "Domain1.ctr1" or a component "Domain1.ctr1:ID=broker1"), "show status" lists the
 * containers of a domain with their components, "show log" extracts a container log, "show enabled"
 * lists the enabled metrics of a component and "capture" reads metric values. Every failure is
 * answered as a line that starts with "error:".
 */
public class MgmtCLI {

    /**
     * Every reply ends its lines with this separator, and the callers split replies on it.
     */
    private static final String NL = System.getProperty("line.separator");
    private JMSConnectorClient connector = null;
    private String connectError = null;
    private String context = null;

    /**
     * The constructor never throws. A failed connection is kept in connectError, and every command
     * returns that text instead of working.
     */
    public MgmtCLI(String brokerHostPort, String user, String password) {
        Hashtable env = new Hashtable();
        env.put("ConnectionURLs", brokerHostPort);
        env.put("DefaultUser", user);
        env.put("DefaultPassword", password);
        try {
            JMSConnectorClient client = new JMSConnectorClient();
            // Waits up to 10000 ms for the connection.
            client.connect(new JMSConnectorAddress(env), 10000);
            connector = client;
        } catch (Exception ex) {
            connectError = error("cannot connect to " + brokerHostPort, ex);
        }
    }

    /** Changes to the context; null when it is reachable, otherwise an "error:" line. */
    public String cc(String newContext) {
        if (connector == null) {
            return connectError;
        }
        try {
            ObjectName name = contextMBean(newContext);
            // An unregistered MBean leaves the current context unchanged.
            if (!connector.isRegistered(name)) {
                return "error: unknown context " + newContext;
            }
        } catch (Exception ex) {
            return error("cannot change to " + newContext, ex);
        }
        // Set only once the MBean has been found.
        context = newContext;
        return null;
    }

    /**
     * One line per container of the domain, "Domain1.ctr1 Online", followed by one line per
     * component, "- ID Online".
     */
    public String showStatus(String domain) {
        if (connector == null) {
            return connectError;
        }
        StringBuffer out = new StringBuffer();
        try {
            IAgentManagerProxy manager = MFProxyFactory.createAgentManagerProxy(connector, contextMBean(domain));
            IState[] states = manager.getCollectiveState();
            // A null state array gives an empty reply, not an error.
            for (int i = 0; (states != null) && (i < states.length); i++) {
                CanonicalName id = new CanonicalName(states[i].getRuntimeIdentity().getCanonicalName());
                // The container name comes before the first space. VelnoRaView cuts it there and
                // uses it as a container context.
                out.append(id.getDomainName() + "." + id.getContainerName() + " " + states[i].getStateString() + NL);
                if (states[i] instanceof IContainerState) {
                    IComponentState[] components = ((IContainerState) states[i]).getComponentStates();
                    for (int j = 0; (components != null) && (j < components.length); j++) {
                        CanonicalName cid = new CanonicalName(components[j].getRuntimeIdentity().getCanonicalName());
                        out.append("- " + cid.getComponentName() + " " + components[j].getStateString() + NL);
                    }
                }
            }
        } catch (Exception ex) {
            return error("cannot show status of " + domain, ex);
        }
        return out.toString();
    }

    /** The log of a container, as its AGENT extracts it. */
    public String showLog(String container) {
        if (connector == null) {
            return connectError;
        }
        try {
            IAgentProxy agent = MFProxyFactory.createAgentProxy(connector, contextMBean(container));
            // Both arguments are passed as null. A null log is returned as an empty string, so
            // callers can still test the prefix.
            String log = agent.getLogExtract(null, null);
            return (log == null) ? "" : log;
        } catch (Exception ex) {
            return error("cannot show log of " + container, ex);
        }
    }

    /**
     * The enabled metrics of a component, one name a line; a metric enabled for all its instances
     * ends in ".*".
     */
    public String showEnabled(String component) {
        if (connector == null) {
            return connectError;
        }
        StringBuffer out = new StringBuffer();
        try {
            IMetricIdentity[] ids = (IMetricIdentity[]) connector.invoke(contextMBean(component), "getEnabledMetrics",
                    new Object[]{null}, new String[]{"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"});
            for (int i = 0; (ids != null) && (i < ids.length); i++) {
                out.append(ids[i].getName() + NL);
            }
        } catch (Exception ex) {
            return error("cannot show enabled metrics of " + component, ex);
        }
        return out.toString();
    }

    /**
     * The current values of a metric, one "name = value" line each; a name ending in ".*" gives
     * one line for every instance.
     */
    public String capture(String component, String metric) {
        if (connector == null) {
            return connectError;
        }
        StringBuffer out = new StringBuffer();
        try {
            // "a.b.*" becomes "a.b". The identity is built without the wildcard.
            String name = metric.endsWith(".*") ? metric.substring(0, metric.length() - 2) : metric;
            IMetricIdentity id = MetricsFactory.createMetricIdentity(name);
            IMetricsData data = (IMetricsData) connector.invoke(contextMBean(component), "getMetricsData",
                    new Object[]{new IMetricIdentity[]{id}, Boolean.FALSE},
                    new String[]{"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;", "java.lang.Boolean"});
            IMetric[] metrics = (data == null) ? null : data.getMetrics();
            for (int i = 0; (metrics != null) && (i < metrics.length); i++) {
                out.append(metrics[i].getMetricIdentity().getName() + " = " + metrics[i].getValue() + NL);
            }
        } catch (Exception ex) {
            return error("cannot capture " + metric + " of " + component, ex);
        }
        // An empty result is reported as an error, so a reply that is not an error always holds at
        // least one line.
        if (out.length() == 0) {
            return "error: no value for " + metric + " of " + component;
        }
        return out.toString();
    }

    /**
     * After this, every command answers "error: not connected".
     */
    public void exit() {
        if (connector != null) {
            connector.disconnect();
            connector = null;
        }
        connectError = "error: not connected";
    }

    public String getContext() {
        return context;
    }

    /**
     * The MBean that stands for a context: a domain is its AGENT MANAGER, a container its AGENT,
     * and a component context is its own name.
     */
    static ObjectName contextMBean(String context) throws Exception {
        // "Domain1.ctr1:ID=broker1" is used as given. "Domain1" maps to the manager name built
        // from IAgentManagerProxy.GLOBAL_ID. "Domain1.ctr1" becomes "Domain1.ctr1:ID=" followed by
        // IAgentProxy.ID.
        if (context.indexOf(':') >= 0) {
            return new ObjectName(context);
        }
        if (context.indexOf('.') < 0) {
            return new ObjectName(context + "." + IAgentManagerProxy.GLOBAL_ID + ":ID=" + IAgentManagerProxy.GLOBAL_ID);
        }
        return new ObjectName(context + ":ID=" + IAgentProxy.ID);
    }

    private static String error(String what, Exception ex) {
        Throwable cause = ex;
        // Steps into causes while the current one has no message, stopping at the first with a
        // message or at the end of the chain. The result prints its class and message.
        while ((cause.getCause() != null) && (cause.getMessage() == null)) {
            cause = cause.getCause();
        }
        return "error: " + what + " - " + cause;
    }
}
