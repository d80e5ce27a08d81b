package velnora;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Shows the tracking events as a graph: the domain in the centre, its containers, their processes
 * and the services. The edges come as one string, "a-b,b-c,..."; an entry such as "a-b-c" links
 * each name to the next. The nodes pull along their edges and push each other apart until the
 * graph settles.
 */
public class ESBTracingViewBox extends JDialog {

    private static final int EDGE_LENGTH = 90;
    private static final int MOVE_STEPS = 300;
    private String edges = "";
    private String center = null;
    private Vector nodeNames = new Vector();
    private double[] nx = new double[0];
    private double[] ny = new double[0];
    private double[] dx = new double[0];
    private double[] dy = new double[0];
    private int[][] links = new int[0][];
    private int steps = 0;
    private Timer mover = null;
    private GraphPanel graphPanel = new GraphPanel();

    public ESBTracingViewBox(JFrame parent, boolean modal) {
        super(parent, modal);
        setTitle("Tracking");
        setName("trackingBox"); // NOI18N
        graphPanel.setPreferredSize(new Dimension(520, 400));
        graphPanel.setBackground(Color.white);
        getContentPane().add(graphPanel, BorderLayout.CENTER);
        pack();
        mover = new Timer(40, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                relax();
            }
        });
    }

    /**
     * Null is treated as no edges. The new list takes effect only on the next initGraph.
     */
    public void setEgdes(String edgeList) {
        edges = (edgeList == null) ? "" : edgeList;
    }

    public void setCenter(String name) {
        center = name;
    }

    /** Builds the nodes and links from the edges and starts moving them. */
    public void initGraph() {
        nodeNames = new Vector();
        Vector pairs = new Vector();
        StringTokenizer entries = new StringTokenizer(edges, ",");
        while (entries.hasMoreTokens()) {
            // StringTokenizer skips empty entries such as ",,". An entry without "-" adds its node
            // but no link.
            String entry = entries.nextToken().trim();
            StringTokenizer names = new StringTokenizer(entry, "-");
            int previous = -1;
            while (names.hasMoreTokens()) {
                int node = findNode(names.nextToken().trim());
                // Self-links such as "a-a" are dropped. Repeated pairs are kept, so "a-b,b-a"
                // yields two links between the same nodes.
                if (previous >= 0 && previous != node) {
                    pairs.add(new int[]{previous, node});
                }
                previous = node;
            }
        }
        if (center != null) {
            // The centre becomes a node even when no edge names it, so it is still shown, alone.
            findNode(center);
        }
        links = (int[][]) pairs.toArray(new int[pairs.size()][]);
        int n = nodeNames.size();
        nx = new double[n];
        ny = new double[n];
        dx = new double[n];
        dy = new double[n];
        Dimension d = graphPanel.getPreferredSize();
        for (int i = 0; i < n; i++) {
            // Start positions are random, inset 20 px inside the preferred size. At 520 x 400, x
            // falls in [20, 500) and y in [20, 380).
            nx[i] = 20 + Math.random() * (d.width - 40);
            ny[i] = 20 + Math.random() * (d.height - 40);
        }
        startMove();
    }

    private int findNode(String name) {
        int index = nodeNames.indexOf(name);
        if (index < 0) {
            nodeNames.add(name);
            index = nodeNames.size() - 1;
        }
        return index;
    }

    /** Lets the nodes move again until the graph settles. */
    public void startMove() {
        steps = 0;
        mover.start();
    }

    public void close() {
        mover.stop();
        setVisible(false);
        dispose();
    }

    public int getNodeCount() {
        return nodeNames.size();
    }

    public int getLinkCount() {
        return links.length;
    }

    /** One step of the layout: springs along the links, repulsion between all nodes. */
    synchronized void relax() {
        int n = nodeNames.size();
        for (int k = 0; k < links.length; k++) {
            int a = links[k][0];
            int b = links[k][1];
            double vx = nx[b] - nx[a];
            double vy = ny[b] - ny[a];
            // The floor of 1 keeps the division finite when two linked nodes coincide.
            double len = Math.max(Math.sqrt(vx * vx + vy * vy), 1);
            // Links shorter than EDGE_LENGTH push their ends apart and longer ones pull them
            // together. At length 60, f = 30 / 180, so each end is pushed 10 px, before the 5 px
            // clamp below.
            double f = (EDGE_LENGTH - len) / (len * 3);
            dx[b] += f * vx;
            dy[b] += f * vy;
            dx[a] -= f * vx;
            dy[a] -= f * vy;
        }
        for (int i = 0; i < n; i++) {
            double px = 0;
            double py = 0;
            for (int j = 0; j < n; j++) {
                if (i != j) {
                    double vx = nx[i] - nx[j];
                    double vy = ny[i] - ny[j];
                    double len2 = vx * vx + vy * vy;
                    // Coincident nodes have no direction between them, so a random push separates
                    // them.
                    if (len2 == 0) {
                        px += Math.random();
                        py += Math.random();
                    } else if (len2 < 100 * 100) {
                        px += vx / len2;
                        py += vy / len2;
                    }
                }
            }
            double plen2 = px * px + py * py;
            if (plen2 > 0) {
                // The summed repulsion is rescaled to length 2, so a crowded node is not pushed
                // harder than one with a single neighbour.
                double plen = Math.sqrt(plen2) / 2;
                dx[i] += px / plen;
                dy[i] += py / plen;
            }
        }
        // The panel is 0 wide before it is laid out. The preferred size is the floor, so the
        // clamps below stay valid.
        int w = Math.max(graphPanel.getWidth(), graphPanel.getPreferredSize().width);
        int h = Math.max(graphPanel.getHeight(), graphPanel.getPreferredSize().height);
        for (int i = 0; i < n; i++) {
            if ((center != null) && center.equals(nodeNames.elementAt(i))) {
                // The centre node is pinned to the middle on every step and ignores its forces.
                nx[i] = w / 2;
                ny[i] = h / 2;
            } else {
                // Each step moves a node at most 5 px per axis. Nodes are then kept 50 px from the
                // sides and 20 px from the top and bottom, so their labels stay visible.
                nx[i] += Math.max(-5, Math.min(5, dx[i]));
                ny[i] += Math.max(-5, Math.min(5, dy[i]));
                nx[i] = Math.max(50, Math.min(w - 50, nx[i]));
                ny[i] = Math.max(20, Math.min(h - 20, ny[i]));
            }
            // Half of the displacement carries over to the next step, which damps the motion.
            dx[i] /= 2;
            dy[i] /= 2;
        }
        // At 40 ms per step, 300 steps stop the layout after about 12 seconds.
        if (++steps >= MOVE_STEPS) {
            mover.stop();
        }
        graphPanel.repaint();
    }

    private class GraphPanel extends JPanel {

        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            synchronized (ESBTracingViewBox.this) {
                g2.setColor(Color.gray);
                g2.setStroke(new BasicStroke(1.5f));
                for (int k = 0; k < links.length; k++) {
                    g2.drawLine((int) nx[links[k][0]], (int) ny[links[k][0]], (int) nx[links[k][1]], (int) ny[links[k][1]]);
                }
                FontMetrics fm = g2.getFontMetrics();
                for (int i = 0; i < nodeNames.size(); i++) {
                    String name = (String) nodeNames.elementAt(i);
                    int w = fm.stringWidth(name) + 10;
                    int h = fm.getHeight() + 4;
                    int x = (int) nx[i] - w / 2;
                    int y = (int) ny[i] - h / 2;
                    boolean isCenter = name.equals(center);
                    // Nodes named "unknown" or "null" are filled red.
                    boolean isUnknown = name.equals("unknown") || name.equals("null");
                    g2.setColor(isCenter ? new Color(255, 200, 80) : (isUnknown ? new Color(255, 150, 150) : new Color(190, 220, 255)));
                    g2.fillRoundRect(x, y, w, h, 8, 8);
                    g2.setColor(Color.black);
                    g2.drawRoundRect(x, y, w, h, 8, 8);
                    g2.drawString(name, x + 5, y + h - fm.getDescent() - 2);
                }
            }
        }
    }
}
