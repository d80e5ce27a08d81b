/*
 * Main window of a monitor that polls a message broker domain through a management command
 * interface, writes one row of metric values per cycle to a daily log file, and shows alerts and
 * tracking data. The constructor builds the toolbar and starts the efloys panel. It then waits on
 * the connect dialog for the broker address and credentials, and subscribes to a tracking topic
 * whose messages onMessage turns into an edge list for ESBTracingViewBox. Each shwoMetrics call
 * walks the domain through checkContainer and checkComponent, which fill three parallel vectors of
 * times, names and values and register JMX listeners that raise a shared notification counter.
 * shwoMetrics then appends the row to the log, resets the counter and enables the toolbar buttons,
 * two of which open windows given that log file.
 */
package velnora;

import com.bradetec.mf.jmx.client.ExpressionBasedNotificationFilter;
import com.bradetec.mf.jmx.client.JMSConnectorAddress;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mq.mgmtapi.runtime.IBrokerProxy;
import com.bradetec.mq.mgmtapi.runtime.MQProxyFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;

import progress.message.jclient.Header;
import progress.message.jclient.MultipartMessage;
import progress.message.jclient.Part;
import progress.message.jclient.XMLMessage;

/**
 * Registered as the listener of the tracking topic consumer in subscribeToTracking, so every
 * tracking message arrives in onMessage.
 */
public class VelnoRaView extends FrameView implements MessageListener {

    /**
     * Panel placed in jPanelEfloy, started by the constructor and told through goStrenger about
     * each new warning and each JMX notification.
     */
    Efloys efloys = new Efloys();
    cubic cubicSketch = null;
    MainFrame mf = null;
    /**
     * Count of new warnings and notifications since the last written log row; shwoMetrics writes
     * it as the Notifications column and then sets it back to zero.
     */
    int notifications = 0;
    File logFile = null;
    /**
     * Daily file named hm-yyyy.MM.dd.stf in the working directory, fixed at construction, so a
     * view running past midnight keeps writing to the first day's file.
     */
    String logFileName = null;
    String absoluteLogFileName = null;
    /**
     * JMX connector opened by the first notification subscription and reused for every later
     * context; quit disconnects it.
     */
    JMSConnectorClient connector = null;
    private MgmtCLI mgmtcli = null;
    Date now = null;
    /**
     * metricsTimes, metricsNames and metricsValues are rebuilt by each shwoMetrics call; index i
     * of names and values describes the same log column, and only element 0 of the times is
     * written.
     */
    private Vector metricsTimes = null;
    private Vector metricsNames = null;
    private Vector metricsValues = null;
    /**
     * Every warning text already reported, compared with equals in addWarning.
     */
    private Vector alertList = new Vector();
    /**
     * ObjectName strings that already have a notification listener, so repeated cycles do not add
     * more.
     */
    private Vector subscribedContexts = new Vector();
    /**
     * Connection and session of the tracking subscription; quit closes the session.
     */
    private Connection connect = null;
    private Session subSession = null;
    /**
     * Comma-terminated list of from-to pairs built by onMessage, e.g. D-c1,c1-p1,p1-s1, and it
     * only grows; each message rebuilds the tracing box from the whole list.
     */
    public String edgeList = new String("");

    public VelnoRaView(SingleFrameApplication app) {
        super(app);

        // The date part uses the pattern yyyy.MM.dd, so the log is named hm-yyyy.MM.dd.stf with
        // that day's digits.
        now = new Date();
        SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat();
        SIMPLE_DATE_FORMAT.applyPattern("yyyy.MM.dd");
        String date = SIMPLE_DATE_FORMAT.format(now);
        logFileName = "hm-" + date + ".stf";
        File logFileHandle = new File(logFileName);
        absoluteLogFileName = "file:///" + logFileHandle.getAbsolutePath();
        absoluteLogFileName = absoluteLogFileName.replace('\\', '/');

        // Components must exist before efloys is added to jPanelEfloy below.
        initComponents();

        jPanelEfloy.add(efloys);
        efloys.init();
        efloys.start();

        // On any result other than RET_OK showConnectBox exits the process, so the subscription
        // below only runs after OK and reads the dialog's broker address, credentials and
        // trackingOn topic.
        showConnectBox();
        if (subscribeToTracking()) {
            System.out.println("(info): Monitor tracking system is enabled");
        } else {
            System.out.println("(warning): Monitor tracking system is disabled");
            // Disables the trace button for now; shwoMetrics sets it again on each completed
            // cycle.
            jButtonViewTraceBox.setEnabled(false);
        }

    }

    /**
     * Connects with the dialog's address and credentials and consumes the trackingOn topic.
     * Returns false, after printing the stack trace, if either the connection step or the
     * subscription step throws, and true once delivery has started.
     */
    public boolean subscribeToTracking() {

        try {
            ConnectionFactory factory = new progress.message.jclient.ConnectionFactory(connectToSonicDialogBox.brokerHostPort);
            connect = factory.createConnection(connectToSonicDialogBox.DefaultUser, connectToSonicDialogBox.DefaultPassword);
            subSession = connect.createSession(false, Session.AUTO_ACKNOWLEDGE);
        } catch (javax.jms.JMSException jmse) {
            System.out.println("error: Cannot connect to Broker");
            jmse.printStackTrace();
            return false;
        }

        try {

            Topic topic = subSession.createTopic(connectToSonicDialogBox.trackingOn);
            MessageConsumer subscriber = subSession.createConsumer(topic);
            subscriber.setMessageListener(this);
            // No message reaches onMessage until the connection is started.
            connect.start();
        } catch (JMSException jmse) {
            jmse.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Turns each tracking message into text, pulls container, process and service names from
     * exception reports, appends the resulting edges and rebuilds the tracing box. Messages of any
     * type not tested below are dropped without effect.
     */
    public void onMessage(Message aMessage) {
        String msgBody = null,  msgClass = null;

        // Chunk size for reading BytesMessage bodies.
        int msgBodyBufferMaxSize = 2048;
        if (aMessage instanceof TextMessage) {
            msgClass = "javax.jms.TextMessage";
            try {
                msgBody = ((TextMessage) aMessage).getText();
            } catch (JMSException jmse) {
                msgBody = "";
            }
        } else if (aMessage instanceof BytesMessage) {
            msgClass = "javax.jms.BytesMessage";
            int numBytesRead;
            byte[] tmp;

            byte[] buffer = new byte[msgBodyBufferMaxSize];
            byte[] body = new byte[0];
            BytesMessage bytesMessage = (BytesMessage) aMessage;
            try {
                // readBytes fills up to 2048 bytes and returns -1 at the end; body is regrown per
                // chunk, so a 5000-byte body arrives as 2048, 2048 and 904 bytes.
                while ((numBytesRead = bytesMessage.readBytes(buffer)) != -1) {
                    tmp = new byte[body.length + numBytesRead];

                    System.arraycopy(body, 0, tmp, 0, body.length);
                    System.arraycopy(buffer, 0, tmp, body.length, numBytesRead);

                    body = tmp;
                }
            } catch (javax.jms.JMSException jsme) {
                //Ignore
            }
            // Decoded with the platform default charset.
            msgBody = new String(body);
        } else if (aMessage instanceof MapMessage) {
            msgClass = "javax.jms.MapMessage";
        } else if (aMessage instanceof ObjectMessage) {
            msgClass = "javax.jms.ObjectMessage";
        } else if (aMessage instanceof StreamMessage) {
            msgClass = "javax.jms.StreamMessage";
        } else if (aMessage instanceof XMLMessage) {
            msgClass = "progress.message.jclient.XMLMessage";
            try {
                msgBody = ((XMLMessage) aMessage).getText();
            } catch (JMSException jmse) {
                msgBody = "";
            }
        } else if (aMessage instanceof MultipartMessage) {
            msgClass = "progress.message.jclient.MultipartMessage";
            StringBuffer body = new StringBuffer();

            MultipartMessage mpMessage = (MultipartMessage) aMessage;
            try {
                // Parts are numbered from 1 in the text; headers are listed for every part and
                // content only for text/ types.
                for (int ip = 0; ip < mpMessage.getPartCount(); ip++) {
                    Part prt = mpMessage.getPart(ip);
                    Header hdr = prt.getHeader();

                    body.append("--- Part " + String.valueOf(ip + 1) + " Headers ---\n");
                    body.append("Content-Type: " + hdr.getContentType() + "\n");

                    if (hdr.getContentId() != null) {
                        body.append("Content-Id: " + hdr.getContentId() + "\n");
                    }

                    Enumeration hdrFldNames = hdr.getHeaderFieldNames();
                    while (hdrFldNames.hasMoreElements()) {
                        String fld = (String) hdrFldNames.nextElement();
                        body.append(fld + ": " + hdr.getHeaderField(fld) + "\n");
                    }

                    if (hdr.getContentType().startsWith("text/")) {
                        body.append("--- Part " + String.valueOf(ip + 1) + " Content ---\n");
                        body.append(prt.getContent() + "\n");
                    }
                }
            } catch (javax.jms.JMSException jsme) {
                //Ignore
            }
            msgBody = new String(body);
        } else {
            return;
        }

        String containerName = null;
        String processName = null;
        String serviceName = null;
        int containerIndex = -1;
        int processIndex = -1;
        int serviceIndex = -1;

        try {

            // Fields are read only from exception reports, and a key found at index 0 is ignored
            // because the tests use > 0. The offsets skip the key and its opening quote:
            // container= is 10 characters, so for container="c1" index +11 is the c and the name
            // runs to the closing quote; process= is 8 (+9) and serviceApplication= is 19 (+20).
            if (msgBody.indexOf("XQ_SERVICE_EXCEPTION") > 0) {
                containerIndex = msgBody.indexOf("container=");
                if (containerIndex > 0) {
                    containerName = msgBody.substring(containerIndex + 11, msgBody.indexOf('"', containerIndex + 11));
                    processIndex = msgBody.indexOf("process=");
                    if (processIndex > 0) {
                        processName = msgBody.substring(processIndex + 9, msgBody.indexOf('"', processIndex + 9));
                        serviceIndex = msgBody.indexOf("serviceApplication=");
                        if (serviceIndex > 0) {
                            serviceName = msgBody.substring(serviceIndex + 20, msgBody.indexOf('"', serviceIndex + 20));
                        }
                    }
                }
            }

            // Missing process or service names become unknown, so a report naming only container
            // c1 in domain D yields D-c1, c1-unknown and unknown-unknown.
            if (processName == null) {
                processName = "unknown";
            }
            if (serviceName == null) {
                serviceName = "unknown";
            }
            // Three edges chain domain, container, process and service; each is appended only if
            // its text is not already a substring of edgeList.
            String edge = connectToSonicDialogBox.SonicDomain + "-" + containerName;
            if (edgeList.indexOf(edge) < 0) {
                edgeList = edgeList + edge + ",";
            }
            edge = containerName + "-" + processName;
            if (edgeList.indexOf(edge) < 0) {
                edgeList = edgeList + edge + ",";
            }
            edge = processName + "-" + serviceName;

            if (edgeList.indexOf(edge) < 0) {
                edgeList = edgeList + edge + ",";
            }
            // Runs after every parsed message, even when no edge was added.
            fireEdgeList();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shuts down in this order: the management CLI, the cubic window if one was created, the
     * tracking session and the JMX connector, then the JVM. mgmtcli is set by connect, which the
     * constructor always reaches unless it exits first.
     */
    @Action
    public void quit() {
        mgmtcli.exit();
        if (cubicSketch != null) {
            cubicSketch.exit();
        }
        // A JMSException from closing the session skips the connector disconnect but still reaches
        // System.exit.
        try {
            if (subSession != null) {
                subSession.close();
            }
            if (connector != null) {
                connector.disconnect();
            }
        } catch (JMSException jmse) {
            jmse.printStackTrace();
        }
        System.exit(0);
    }

    /**
     * On first use builds the tracing box with two seed edges from the domain to the trackingOn
     * topic, ending in -OK1 and -OK2, centred on the domain. Later calls show whatever box
     * trackingBox holds, possibly one fireEdgeList built from edgeList, and call startMove on it.
     */
    @Action
    public void showTrackingBox() {
        if (trackingBox == null) {
            JFrame mainFrame = VelnoRaApp.getApplication().getMainFrame();
            trackingBox = new ESBTracingViewBox(mainFrame, false);
            trackingBox.setLocationRelativeTo(mainFrame);
            trackingBox.setEgdes(connectToSonicDialogBox.SonicDomain + "-" + connectToSonicDialogBox.trackingOn + "-OK1," +
                    connectToSonicDialogBox.SonicDomain + "-" + connectToSonicDialogBox.trackingOn + "-OK2");
            trackingBox.setCenter(connectToSonicDialogBox.SonicDomain);
            trackingBox.initGraph();
            VelnoRaApp.getApplication().show(trackingBox);
        } else {
            trackingBox.setVisible(true);
            trackingBox.startMove();
        }
    }

    /**
     * Replaces trackingBox with a fresh box built from the whole edgeList, closing the old one
     * first if it is visible. The new box is not shown here; it appears through the else branch of
     * showTrackingBox.
     */
    public void fireEdgeList() {
        if (trackingBox != null) {
            if (trackingBox.isVisible()) {
                trackingBox.close();
            }
        }
        JFrame mainFrame = VelnoRaApp.getApplication().getMainFrame();
        trackingBox = new ESBTracingViewBox(mainFrame, false);
        trackingBox.setLocationRelativeTo(mainFrame);

        trackingBox.setEgdes(edgeList);

        trackingBox.setCenter(connectToSonicDialogBox.SonicDomain);
        trackingBox.initGraph();

    }

    /**
     * Creates the about box once and reuses it.
     */
    @Action
    public void showAboutBox() {
        if (aboutBox == null) {
            JFrame mainFrame = VelnoRaApp.getApplication().getMainFrame();
            aboutBox = new VelnoRaAboutBox(mainFrame);
            aboutBox.setLocationRelativeTo(mainFrame);
        }
        VelnoRaApp.getApplication().show(aboutBox);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        mainPanel = new javax.swing.JPanel();
        jToolBar1 = new javax.swing.JToolBar();
        jButtonWatch = new javax.swing.JButton();
        jSeparator2 = new javax.swing.JToolBar.Separator();
        jButtonViewTraceBox = new javax.swing.JButton();
        jSeparator3 = new javax.swing.JToolBar.Separator();
        jButtonCubic = new javax.swing.JButton();
        jSeparator1 = new javax.swing.JToolBar.Separator();
        jButtonExit = new javax.swing.JButton();
        jPanelEfloy = new javax.swing.JPanel();

        mainPanel.setMaximumSize(null);
        mainPanel.setName("mainPanel"); // NOI18N

        jToolBar1.setRollover(true);
        jToolBar1.setName("jToolBar1"); // NOI18N
        jToolBar1.setPreferredSize(null);

        // Button actions are looked up by name in the ActionMap built from this view's @Action
        // methods, so renaming showParvisMain, showTrackingBox, showCubic or quit makes its lookup
        // return null.
        ResourceMap resourceMap = Application.getInstance(VelnoRaApp.class).getContext().getResourceMap(VelnoRaView.class);
        ActionMap actionMap = Application.getInstance(VelnoRaApp.class).getContext().getActionMap(VelnoRaView.class, this);
        jButtonWatch.setAction(actionMap.get("showParvisMain")); // NOI18N
        jButtonWatch.setText(resourceMap.getString("jButtonWatch.text")); // NOI18N
        jButtonWatch.setToolTipText(resourceMap.getString("jButtonWatch.toolTipText")); // NOI18N
        // Watch, trace and cubic start disabled; shwoMetrics enables them after a cycle has
        // written a log row.
        jButtonWatch.setEnabled(false);
        jButtonWatch.setFocusable(false);
        jButtonWatch.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonWatch.setName("jButtonWatch"); // NOI18N
        jButtonWatch.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar1.add(jButtonWatch);

        jSeparator2.setName("jSeparator2"); // NOI18N
        jToolBar1.add(jSeparator2);

        jButtonViewTraceBox.setAction(actionMap.get("showTrackingBox")); // NOI18N
        jButtonViewTraceBox.setText(resourceMap.getString("jButtonViewTraceBox.text")); // NOI18N
        jButtonViewTraceBox.setToolTipText(resourceMap.getString("jButtonViewTraceBox.toolTipText")); // NOI18N
        jButtonViewTraceBox.setEnabled(false);
        jButtonViewTraceBox.setFocusable(false);
        jButtonViewTraceBox.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonViewTraceBox.setName("jButtonViewTraceBox"); // NOI18N
        jButtonViewTraceBox.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar1.add(jButtonViewTraceBox);

        jSeparator3.setName("jSeparator3"); // NOI18N
        jToolBar1.add(jSeparator3);

        jButtonCubic.setAction(actionMap.get("showCubic")); // NOI18N
        jButtonCubic.setText(resourceMap.getString("jButtonCubic.text")); // NOI18N
        jButtonCubic.setEnabled(false);
        jButtonCubic.setFocusable(false);
        jButtonCubic.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonCubic.setName("jButtonCubic"); // NOI18N
        jButtonCubic.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar1.add(jButtonCubic);

        jSeparator1.setName("jSeparator1"); // NOI18N
        jToolBar1.add(jSeparator1);

        jButtonExit.setAction(actionMap.get("quit")); // NOI18N
        jButtonExit.setToolTipText(resourceMap.getString("jButtonExit.toolTipText")); // NOI18N
        jButtonExit.setFocusable(false);
        jButtonExit.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonExit.setName("jButtonExit"); // NOI18N
        jButtonExit.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar1.add(jButtonExit);

        jPanelEfloy.setMaximumSize(null);
        jPanelEfloy.setName("jPanelEfloy"); // NOI18N

        GroupLayout jPanelEfloyLayout = new GroupLayout(jPanelEfloy);
        jPanelEfloy.setLayout(jPanelEfloyLayout);
        // jPanelEfloy prefers 383 by 206 and can grow without limit in both directions.
        jPanelEfloyLayout.setHorizontalGroup(
            jPanelEfloyLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 383, Short.MAX_VALUE)
        );
        jPanelEfloyLayout.setVerticalGroup(
            jPanelEfloyLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 206, Short.MAX_VALUE)
        );

        GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanelEfloy, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addComponent(jToolBar1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(182, Short.MAX_VALUE))
        );
        // Vertically the toolbar is fixed at 25 pixels and the efloys panel takes the remaining
        // height.
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addComponent(jToolBar1, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanelEfloy, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        setComponent(mainPanel);
    }

    /**
     * Opens a MainFrame on the daily log URL the first time, and afterwards shows and refreshes
     * the existing one. The watch button is disabled in both cases; shwoMetrics enables it again
     * while that frame is hidden.
     */
    @Action
    public void showParvisMain() {
        // Maps the UI class ID velnora.ParallelDisplayUI to the delegate class
        // velnora.BasicParallelDisplayUI in the UIManager defaults before the frame is created.
        UIManager.put("velnora.ParallelDisplayUI", "velnora.BasicParallelDisplayUI");
        if (mf == null) {
            mf = new MainFrame();
            mf.openFile(absoluteLogFileName);
            jButtonWatch.setEnabled(false);
        } else {
            mf.setVisible(true);
            mf.refresh();
            jButtonWatch.setEnabled(false);
        }

    }

    /**
     * One dialog is reused across calls. Only RET_OK leads to connect; any other status ends the
     * process with exit code 1.
     */
    @Action
    public void showConnectBox() {
        if (connectToSonicDialogBox == null) {
            JFrame mainFrame = VelnoRaApp.getApplication().getMainFrame();
            connectToSonicDialogBox = new connectToSonicDialogBox(mainFrame, true);
            connectToSonicDialogBox.setLocationRelativeTo(mainFrame);
        }
        VelnoRaApp.getApplication().show(connectToSonicDialogBox);
        if (connectToSonicDialogBox.getReturnStatus() == connectToSonicDialogBox.RET_OK) {
            connect();
        } else {
            System.exit(1);
        }
    }

    /**
     * Creates the management CLI that every later cc, showStatus, showLog, showEnabled and capture
     * call goes through, and gives efloys this view as its parent.
     */
    public void connect() {
        mgmtcli = new MgmtCLI(connectToSonicDialogBox.brokerHostPort, connectToSonicDialogBox.DefaultUser, connectToSonicDialogBox.DefaultPassword);
        // The refresh interval from the dialog is handed on to efloys as a Long.
        Long refresh = new Long(connectToSonicDialogBox.RefreshInterval);
        efloys.setParent(this);
        efloys.setParentSleep(refresh);

    }

    /**
     * Adds one JMX notification listener for the MBean named by context, such as c1:ID=Broker1,
     * filtered by the dialog's notificationsFilterOn type expression. Returns true at once for a
     * context already subscribed. Any exception prints error and returns false without recording
     * the context, so the next cycle tries again.
     */
    private boolean subsribeToAllNotifications(String context) {

        if (subscribedContexts.contains(context)) {
            return true;
        }
        try {
            Hashtable env = new Hashtable();
            env.put("ConnectionURLs", connectToSonicDialogBox.brokerHostPort);
            env.put("DefaultUser", connectToSonicDialogBox.DefaultUser);
            env.put("DefaultPassword", connectToSonicDialogBox.DefaultPassword);

            // Opened once with the dialog's URL and credentials and a 10000 timeout, then shared
            // by every context.
            if (connector == null) {
                JMSConnectorAddress address = new JMSConnectorAddress(env);
                JMSConnectorClient client = new JMSConnectorClient();
                client.connect(address, 10000);
                connector = client;
            }

            ObjectName jmxName = new ObjectName(context);
            IBrokerProxy broker = MQProxyFactory.createBrokerProxy(connector, jmxName);

            ExpressionBasedNotificationFilter filter = new ExpressionBasedNotificationFilter();
            // optional filter on the notification’s type
            filter.setTypeExpression(connectToSonicDialogBox.notificationsFilterOn);

            NotificationListener notificationListener =
                    new NotificationListener() {
                        // Each notification passing the filter raises the counter through
                        // showNotification.
                        public void handleNotification(Notification notification, Object handback) {
                            showNotification(notification);
                        }
                    };
            // One connector is shared and a listener is added once per context, although
            // checkComponent calls this on every cycle for every component.
            broker.addNotificationListener(notificationListener, filter, "VelnoRa");
            subscribedContexts.add(context);

        } catch (Exception ex) {
            System.err.println("error");
            return false;
        }

        return true;
    }

    /**
     * Each distinct text is reported once for the life of the view. Repeats neither notify efloys nor
     * raise the notification count.
     */
    private void addWarning(String s) {
        boolean exists = false;
        // The whole text, including its (warning) or (severe) prefix, is the key of this linear
        // scan.
        for (int u = 0; u < alertList.size(); u++) {
            if (alertList.elementAt(u).equals(s)) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            alertList.add(s);
            efloys.goStrenger();
            System.out.println(s);
            notifications++;
        }

    }

    /**
     * Walks the status listing of context: warns for each line containing Offline, scans each
     * container's log for (severe) lines and passes each listed component to checkComponent.
     * Returns false as soon as a cc call answers with text starting error:, which makes
     * shwoMetrics exit; an error: answer from showStatus or showLog is skipped and the method
     * returns true.
     */
    private boolean checkContainer(String context) {

        String line = null;
        String logLine = null;
        StringTokenizer tokens = null;
        StringTokenizer logTokens = null;
        String[] lines = null;
        String[] logLines = null;
        String retValue = null;
        String logRetValue = null;
        String cntx = null;
        String containerCntx = null;
        String containerName = null;
        String componentName = null;

        cntx = context;

        // cc is issued for the same context right before each query in this method and in
        // checkComponent.
        retValue = mgmtcli.cc(cntx);

        if (retValue != null) {
            if (retValue.indexOf("error:") == 0) {
                return false;
            }
        }

        retValue = mgmtcli.showStatus(cntx);
        if (retValue.startsWith("error:") == false) {
            tokens = new StringTokenizer(retValue, System.getProperty("line.separator"));
            // StringTokenizer drops empty lines, so the loop runs once per non-empty line.
            lines = new String[tokens.countTokens()];
            for (int i = 0; i < lines.length; i++) {
                line = tokens.nextToken();
                // A line containing Offline past its first character is reported and not examined
                // further.
                if (line.indexOf("Offline") > 0) {
                    addWarning("(warning) " + line);
                } else {
                    // A line not starting with - names a container, the text before its first
                    // space. Component lines that follow use the containerName of the latest
                    // container line, so listing order matters.
                    if (!line.startsWith("-")) {
                        containerName = line.substring(0, line.indexOf(" ")).trim();
                        containerCntx = containerName;
                        logRetValue = mgmtcli.cc(containerCntx);
                        if (logRetValue != null) {
                            if (logRetValue.indexOf("error:") == 0) {
                                return false;
                            }
                        }
                        logRetValue = mgmtcli.showLog(containerCntx);
                        if (logRetValue.startsWith("error:") == false) {
                            logTokens = new StringTokenizer(logRetValue, System.getProperty("line.separator"));
                            logLines = new String[logTokens.countTokens()];
                            for (int j = 0; j < logLines.length; j++) {
                                logLine = logTokens.nextToken();
                                if (logLine.indexOf("(severe)") > 0) {
                                    addWarning("(warning) " + logLine);
                                }
                            }
                        }
                    } else {
                        // For a component line such as - Broker1 Online the name runs from index 2
                        // to the first space at or after index 3, giving Broker1. Lines with
                        // MANAGER past index 0, DIRECTORY and AutoLaunchDaemon are skipped; the
                        // rest are checked as container:ID=name, e.g. c1:ID=Broker1.
                        componentName = line.substring(2, line.indexOf(" ", 3)).trim();
                        if ((line.indexOf("MANAGER") <= 0) && (!componentName.equals("DIRECTORY")) && (!componentName.equals("AutoLaunchDaemon"))) {
                            checkComponent(containerName + ":" + "ID=" + componentName);
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Current wall-clock time as HH:mm:ss; also overwrites the now field.
     */
    private String getTime() {
        now = new Date();
        SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat();
        SIMPLE_DATE_FORMAT.applyPattern("HH:mm:ss");
        return SIMPLE_DATE_FORMAT.format(now);
    }

    /**
     * Subscribes to the component's notifications, then records a time, name and value for each
     * enabled metric listed by showEnabled. The metric vectors must already exist, which holds
     * only while shwoMetrics runs. A cc answer starting error: ends the process.
     */
    private boolean checkComponent(String context) {
        String metric = null;
        String captured = null;
        StringTokenizer metricTokens = null;
        StringTokenizer captureTokens = null;
        String[] metricLines = null;
        String[] captureLines = null;
        String enabledList = null;
        String captureOutput = null;
        String cntx = null;
        long lSum = 0L;

        cntx = context;

        try {
            // The subscription's boolean result is ignored; a failure only means no listener this
            // cycle.
            subsribeToAllNotifications(cntx);
        } catch (Exception ex) {
            System.out.println("error" + ex.toString());
        }

        enabledList = mgmtcli.cc(cntx);
        if (enabledList != null) {
            if (enabledList.indexOf("error:") == 0) {
                System.out.println(enabledList);
                System.exit(1);
            }
        }
        enabledList = mgmtcli.showEnabled(cntx);
        if (enabledList.startsWith("error:") == false) {
            metricTokens = new StringTokenizer(enabledList, System.getProperty("line.separator"));
            metricLines = new String[metricTokens.countTokens()];
            for (int i = 0; i < metricLines.length; i++) {
                metric = metricTokens.nextToken();
                if (!metric.trim().isEmpty()) {
                    // wildcard metrics are summed over all their instances
                    if (metric.endsWith("*")) {
                        captureOutput = mgmtcli.capture(cntx, metric);
                        if (captureOutput.startsWith("error:") == false) {
                            captureTokens = new StringTokenizer(captureOutput, System.getProperty("line.separator"));
                            captureLines = new String[captureTokens.countTokens()];
                            lSum = 0L;
                            for (int k = 0; k < captureLines.length; k++) {
                                captured = captureTokens.nextToken();
                                if (!captured.trim().isEmpty()) {
                                    try {
                                        // Each capture line is name=value and only the text after
                                        // the first = is parsed; unparsable lines are printed and
                                        // left out, so lines a=3, b=x and c=4 give 7.
                                        Long l = Long.parseLong(captured.substring(captured.indexOf("=") + 1, captured.length()).trim());
                                        lSum += l;
                                    } catch (NumberFormatException e) {
                                        System.out.println("NumberFormatException: " + e.getMessage());
                                    }
                                }
                            }
                        }
                        metricsTimes.add(this.getTime());
                        metricsNames.add(metric);
                        Long l = new Long(lSum);
                        // The sum is narrowed with intValue, so totals beyond the int range wrap
                        // around.
                        metricsValues.add(new Integer(l.intValue()).toString());
                    } else {
                        metricsTimes.add(this.getTime());
                        metricsNames.add(metric);
                        String v = mgmtcli.capture(cntx, metric);
                        // The value is the trimmed text after the first =; if it is not a whole
                        // number, e.g. 12.5, the column gets 0, so names and values stay the same
                        // length.
                        String s2 = v.substring(v.indexOf("=") + 1, v.length()).trim();
                        try {
                            Long l = new Long(s2);
                            metricsValues.add(new Integer(l.intValue()).toString());
                        } catch (NumberFormatException e) {
                            System.out.println("NumberFormatException: " + e.getMessage());
                            metricsValues.add("0");
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Reads the next significant line, skipping blank lines and lines that start with #. A line
     * ends at \n or \r; after \r\n the \n is dropped as a blank line by the next call. Returns
     * null at end of input when nothing was read or when input ends inside a comment line.
     */
    protected String readLine(Reader in) throws IOException {
        char buf[] = new char[128];
        int offset = 0;
        boolean skip = false;

        while (true) {
            int ch = in.read();

            if (ch == -1) {  // EOF
                break;
            } else if (ch == '\n' || ch == '\r') {
                // At offset 0 a newline sets skip and the next test clears it, so a leading
                // newline is dropped; the same path ends a comment line. For input #c, a blank
                // line, then 12: # and c are skipped, both newlines are dropped, and 12 is
                // returned at its newline.
                if (offset == 0 && !skip) {
                    skip = true;
                }
                if (skip) {
                    skip = false;
                    continue;
                }
                break;
            } else if (ch == '#' && offset == 0) {
                skip = true;
                continue;
            } else if (skip) {
                continue;
            } else if (offset == buf.length) {
                char tmpbuf[] = buf;
                buf = new char[tmpbuf.length * 2];
                System.arraycopy(tmpbuf, 0, buf, 0, offset);
            }
            buf[offset++] = (char) ch;
        }
        if (offset == 0 || skip) {
            return null;
        }

        return String.copyValueOf(buf, 0, offset);
    }


    /*For Heuristic */
    public void shwoMetrics() {

        // Fresh vectors each cycle; checkComponent and addOSMetrics append to them, so they must
        // exist before checkContainer runs.
        metricsTimes = new Vector();
        metricsNames = new Vector();
        metricsValues = new Vector();
        String s = null;
        String retValue = null;
        String cntx = null;

        // The cycle starts at domain level; an error: answer from cc or a false from
        // checkContainer ends the process with exit code 1.
        cntx = connectToSonicDialogBox.SonicDomain;
        retValue = mgmtcli.cc(cntx);
        if (retValue != null) {
            if (retValue.indexOf("error:") == 0) {
                System.out.println(retValue);
                System.exit(1);
            }
        }

        if (checkContainer(cntx) == false) {
            System.exit(1);
        }

        // The notification count is appended after all component metrics, so its column follows
        // theirs.
        Integer nb = new Integer(notifications);
        metricsTimes.add(this.getTime());
        metricsNames.add("Notifications");
        metricsValues.add(nb.toString());

        if (isLinux()) {
            this.addOSMetrics("linux-monitor.sh");
        }
        if (isAIX()) {
            this.addOSMetrics("aix-monitor.sh");
        }

        PrintWriter logFileOut = null;

        // The column count includes the time column, so it is names plus one: three component
        // metrics plus Notifications give 5. A count of 2 means Notifications is the only column.
        Integer cntI = new Integer(metricsNames.size() + 1);
        if (cntI.intValue() == 2) {
            System.out.println("error: no metrics enabled.");
            System.exit(1);
        }


        logFile = new File(logFileName);
        FileOutputStream fl = null;
        FileReader fr = null;
        String line = null;
        try {
            // The header is written only when the day's file is new: the column count, time
            // string, then one name real line per metric.
            if (logFile.exists() != true) {
                logFile.createNewFile();
                logFileOut = new PrintWriter(logFile);
                logFileOut.println(cntI.toString());
                logFileOut.println("time string");
                for (int i = 0; i < metricsNames.size(); i++) {
                    logFileOut.println(((String) metricsNames.elementAt(i)) + " real");
                }
                logFileOut.close();
            }
            fr = new FileReader(logFile);
            // The stored count is read back, so rows appended later in the day are checked against
            // the header written by the day's first cycle.
            String nbMetrics = this.readLine(fr);
            Integer iNbMetrics = new Integer(nbMetrics);
            fr.close();
            // A row is appended only if values plus the time column match the header; otherwise,
            // e.g. after a container's metrics drop out, a severe warning is raised and the method
            // returns before notifications is reset and the buttons are updated.
            if (iNbMetrics.intValue() == metricsValues.size() + 1) {
                fl = new FileOutputStream(logFileName, true);
                // A row is the first recorded time followed by every value, separated by single
                // spaces, e.g. 12:00:01 7 0 3 2.
                line = metricsTimes.elementAt(0).toString() + " ";
                for (int i = 0; i < metricsValues.size(); i++) {
                    line += ((String) metricsValues.elementAt(i)) + " ";
                }

                line = line.trim();

                fl.write(line.getBytes());
                fl.write(System.getProperty("line.separator").getBytes());
                fl.flush();
                fl.close();
            } else {
                addWarning("(severe) Mismatch number of metrics, may be a container is shutdown");
                return;
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Counting restarts after a written row, so each row's Notifications value covers the
        // interval since the previous row.
        notifications = 0;

        // On the first cycle the frame is created on the log but hidden, leaving the watch button
        // as the way to open it; later cycles refresh it while visible and otherwise re-enable the
        // button.
        if (mf == null) {
            showParvisMain();
            mf.setVisible(false);
            jButtonWatch.setEnabled(true);
        } else {
            if (mf.isVisible()) {

                mf.refresh();
            } else {
                jButtonWatch.setEnabled(true);
            }
        }

        // The cubic button is enabled only while cubicSketch has not been created; showCubic disables it
        // after creating it.
        if (cubicSketch == null) {
            jButtonCubic.setEnabled(true);
        } else {
            jButtonCubic.setEnabled(false);
        }

        // The trace button is enabled whenever no tracing box is visible.
        if (trackingBox != null) {
            if (!trackingBox.isVisible()) {
                jButtonViewTraceBox.setEnabled(true);
            }
        } else {
            jButtonViewTraceBox.setEnabled(true);
        }

        System.gc();
    }

    /**
     * Exact match on the os.name system property; isAIX below works the same way.
     */
    private boolean isLinux() {
        if (System.getProperty("os.name").equals("Linux")) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isAIX() {
        if (System.getProperty("os.name").equals("AIX")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs the given script and, on exit code 0, reads o.txt from the working directory, where
     * each line holds a CPU and a memory figure separated by spaces. Adds %CPU and %MEM columns
     * holding the averages over those lines and then deletes the file. Any exception, including a
     * script that cannot start, is printed and leaves the vectors as they are at that point.
     */
    private void addOSMetrics(String shellScript) {
        try {
            Process xCmd = Runtime.getRuntime().exec(shellScript);
            Float sumCPU = new Float(0);
            Float sumMEM = new Float(0);

            // waitFor blocks the cycle until the script ends; a nonzero exit adds no columns.
            if (xCmd.waitFor() == 0) {
                File oFile = new File("o.txt");
                FileReader ofr = new FileReader(oFile);
                String oLine = "";

                metricsTimes.add(this.getTime());
                metricsNames.add("%CPU");
                metricsTimes.add(this.getTime());
                metricsNames.add("%MEM");

                int nbProcess = 0;
                while (true) {

                    oLine = this.readLine(ofr);

                    if (oLine == null) {
                        break;
                    }

                    StringTokenizer ost = new StringTokenizer(oLine, " ");
                    sumCPU = sumCPU + new Float(ost.nextToken().trim());
                    sumMEM = sumMEM + new Float(ost.nextToken().trim());
                    nbProcess++;
                }

                // Sums are truncated to int before the integer division: CPU figures 12.5 and 7.9
                // sum to 20.4, giving 20 / 2 = 10.
                Integer isumCPU = new Integer(sumCPU.intValue() / nbProcess);
                Integer isumMEM = new Integer(sumMEM.intValue() / nbProcess);


                metricsValues.add(isumCPU.toString());
                metricsValues.add(isumMEM.toString());

                ofr.close();
                oFile.delete();
            }
        } catch (Exception ex) {
            System.err.println("Monitor script execution failed \n" + ex.toString());
        }
    }

    /**
     * Called for each notification passing a listener's filter; the next shwoMetrics cycle writes
     * the count and resets it.
     */
    public void showNotification(Notification n) {
        this.notifications++;
        efloys.goStrenger();
    }

    @Action
    public void showCubic() {
        // Creating the instance sets cubicSketch, which keeps the cubic button disabled in later cycles.
        this.cubicSketch = new cubic();
        // The daily log file name is passed to cubic.main as the second argument.
        cubic.main(new String[]{"velnora.cubic", logFileName});
        jButtonCubic.setEnabled(false);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButtonCubic;
    private javax.swing.JButton jButtonExit;
    private javax.swing.JButton jButtonViewTraceBox;
    private javax.swing.JButton jButtonWatch;
    private javax.swing.JPanel jPanelEfloy;
    private javax.swing.JToolBar.Separator jSeparator1;
    private javax.swing.JToolBar.Separator jSeparator2;
    private javax.swing.JToolBar.Separator jSeparator3;
    private javax.swing.JToolBar jToolBar1;
    private javax.swing.JPanel mainPanel;
    // End of variables declaration//GEN-END:variables
    private connectToSonicDialogBox connectToSonicDialogBox;
    private JDialog aboutBox;
    /**
     * Replaced by fireEdgeList on every tracking message; null until the first message or the
     * first showTrackingBox call.
     */
    private ESBTracingViewBox trackingBox;
}
