package velnora;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.swing.JButton;
import javax.swing.JTextField;

import org.apache.activemq.broker.BrokerService;
import org.junit.Assume;
import org.junit.Test;

/**
 * The monitor's view made as the application makes it, its connect dialog answered, then fed tracking events
 * over the broker: the edge list and the tracking graph follow the events. Needs a display.
 */
public class VelnoRaViewTest
{
    /**
     * Only showing windows count, so a hidden window of the same type is passed over. The first
     * match in Window.getWindows order wins.
     */
    private static Window find(Class type)
    {
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++)
        {
            if (type.isInstance(windows[i]) && windows[i].isShowing())
            {
                return windows[i];
            }
        }
        return null;
    }

    /**
     * Depth-first, in component order; firstElement and lastElement below rely on this order.
     */
    private static void collect(Container c, Class type, Vector found)
    {
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++)
        {
            if (type.isInstance(children[i]))
            {
                found.add(children[i]);
            }
            if (children[i] instanceof Container)
            {
                collect((Container)children[i], type, found);
            }
        }
    }

    /**
     * Gives up after 300 × 100 ms = 30 s.
     */
    private static Window waitFor(Class type) throws Exception
    {
        for (int i = 0; i < 300; i++)
        {
            Window w = find(type);
            if (w != null)
            {
                return w;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getName() + " shown");
    }

    @Test
    public void trackingEventsBuildTheGraph() throws Exception
    {
        // Skipped rather than failed where there is no display.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // Port 0 lets the system pick the port. The address used by both the dialog and the client
        // is read back from the connector.
        final String url = broker.addConnector("tcp://localhost:0").getPublishableConnectString();
        broker.start();
        try
        {
            // The view is made as VelnoRaApp.startup makes it; its constructor waits in the modal
            // connect dialog, answered below.
            final VelnoRaView[] made = new VelnoRaView[1];
            // invokeLater, not invokeAndWait: the constructor blocks in the modal dialog, so
            // waiting for it here would never return before the dialog is answered.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    made[0] = new VelnoRaView(VelnoRaApp.getApplication());
                    VelnoRaApp.getApplication().show(made[0]);
                }
            });
            final Window dialog = waitFor(connectToSonicDialogBox.class);
            // The dialog is filled and confirmed on the event thread: the first text field gets
            // the broker address, the last one 600000, and the first button is clicked.
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    Vector fields = new Vector();
                    collect(dialog, JTextField.class, fields);
                    ((JTextField)fields.firstElement()).setText(url);
                    ((JTextField)fields.lastElement()).setText("600000");
                    Vector buttons = new Vector();
                    collect(dialog, JButton.class, buttons);
                    ((JButton)buttons.firstElement()).doClick();
                }
            });
            // The constructor finishes only after the dialog closes; this allows up to 30 s.
            for (int i = 0; i < 300 && made[0] == null; i++)
            {
                Thread.sleep(100);
            }
            VelnoRaView view = made[0];
            // no metrics cycle here: with no domain behind the broker it ends the process
            view.efloys.stop();

            Connection c = new progress.message.jclient.ConnectionFactory(url).createConnection("Administrator", "Administrator");
            Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer p = s.createProducer(s.createTopic("Tracking.Events"));
            // The two ctr1 events share container and process, so the second adds only
            // OrderProcess-Route. That makes 7 edges over 8 nodes: Domain1, ctr1, OrderProcess,
            // Validate, Route, ctr2, Billing, Invoice.
            String[][] events = { { "ctr1", "OrderProcess", "Validate" }, { "ctr1", "OrderProcess", "Route" }, { "ctr2", "Billing", "Invoice" } };
            for (int i = 0; i < events.length; i++)
            {
                p.send(s.createTextMessage("<event type=\"XQ_SERVICE_EXCEPTION\" container=\"" + events[i][0]
                    + "\" process=\"" + events[i][1] + "\" serviceApplication=\"" + events[i][2] + "\"/>"));
            }
            c.close();
            String expected = "Domain1-ctr1,ctr1-OrderProcess,OrderProcess-Validate,OrderProcess-Route,Domain1-ctr2,ctr2-Billing,Billing-Invoice,";
            // Events are handled asynchronously; this allows up to 10 s for edgeList, a
            // comma-terminated list in arrival order.
            for (int i = 0; i < 100 && !expected.equals(view.edgeList); i++)
            {
                Thread.sleep(100);
            }
            assertEquals(expected, view.edgeList);

            final VelnoRaView shown = view;
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    // The box is a Swing window, so it is opened on the event thread.
                    shown.showTrackingBox();
                }
            });
            ESBTracingViewBox box = (ESBTracingViewBox)waitFor(ESBTracingViewBox.class);
            assertEquals(8, box.getNodeCount());
            assertEquals(7, box.getLinkCount());
        }
        finally
        {
            broker.stop();
        }
    }
}
