package velnora;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Random;

/**
 * A flock of floys swimming in the view's panel. Each warning or notification makes the flock
 * stronger (faster and redder) for a while, and the calm comes back slowly. Beside the animation
 * it keeps the monitor's pace: every parentSleep milliseconds it asks the parent view for one
 * metrics cycle.
 */
public class Efloys extends Applet implements Runnable {

    private static final int NB_FLOYS = 24;
    private static final int FRAME_DELAY = 50;
    private float[] x = new float[NB_FLOYS];
    private float[] y = new float[NB_FLOYS];
    private float[] vx = new float[NB_FLOYS];
    private float[] vy = new float[NB_FLOYS];
    private float strength = 0f;
    private Random random = new Random();
    private volatile boolean running = false;
    private Thread animator = null;
    private Thread poller = null;
    private VelnoRaView parent = null;
    private long parentSleep = 10000L;
    private Image buffer = null;

    public void init() {
        setBackground(new Color(0, 24, 48));
        // The panel that holds the flock does not lay it out, so it takes the size the panel is
        // made with; the animation follows the panel's size afterwards.
        setSize(383, 206);
        // Start positions cover the same 383 x 206 area that the applet is sized to.
        for (int i = 0; i < NB_FLOYS; i++) {
            x[i] = random.nextFloat() * 383;
            y[i] = random.nextFloat() * 206;
            vx[i] = random.nextFloat() * 2 - 1;
            vy[i] = random.nextFloat() * 2 - 1;
        }
    }

    public void start() {
        running = true;
        // Both threads run the same run method, which tells them apart by comparing against
        // poller.
        animator = new Thread(this, "Efloys animator");
        animator.setDaemon(true);
        animator.start();
        poller = new Thread(this, "Efloys metrics");
        poller.setDaemon(true);
        poller.start();
    }

    public void stop() {
        // This only clears the flag. Each thread ends after its current sleep, which is up to
        // parentSleep for the poller.
        running = false;
    }

    public void setParent(VelnoRaView view) {
        parent = view;
    }

    public void setParentSleep(Long sleep) {
        parentSleep = sleep.longValue();
    }

    /** One more warning or notification: the flock gets stronger, up to its full strength. */
    public synchronized void goStrenger() {
        // Four events take the flock from calm to full strength.
        strength = Math.min(1f, strength + 0.25f);
    }

    public synchronized float getStrength() {
        return strength;
    }

    public void run() {
        // The animator is started before poller is assigned, but it is never the poller thread, so
        // it always animates.
        if (Thread.currentThread() == poller) {
            pollParent();
        } else {
            animate();
        }
    }

    private void pollParent() {
        while (running) {
            try {
                Thread.sleep(parentSleep);
            } catch (InterruptedException ex) {
                return;
            }
            // Checking again after the sleep skips the cycle when stop was called meanwhile.
            if (running && (parent != null)) {
                try {
                    parent.shwoMetrics();
                } catch (RuntimeException ex) {
                    System.err.println("Metrics cycle failed: " + ex);
                }
            }
        }
    }

    private void animate() {
        while (running) {
            final Container holder = getParent();
            // The resize is posted to the event queue rather than done on the animator thread. It
            // happens only once the holder has been laid out.
            if ((holder != null) && (holder.getWidth() > 0) && !holder.getSize().equals(getSize())) {
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        setSize(holder.getSize());
                    }
                });
            }
            move();
            repaint();
            try {
                Thread.sleep(FRAME_DELAY);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    /**
     * Each floy turns towards the centre and the heading of the others, keeps off those too close,
     * and swims at a speed set by the strength; the panel's edges wrap around.
     */
    private synchronized void move() {
        int w = Math.max(getWidth(), 1);
        int h = Math.max(getHeight(), 1);
        float cx = 0, cy = 0, cvx = 0, cvy = 0;
        for (int i = 0; i < NB_FLOYS; i++) {
            cx += x[i];
            cy += y[i];
            cvx += vx[i];
            cvy += vy[i];
        }
        cx /= NB_FLOYS;
        cy /= NB_FLOYS;
        cvx /= NB_FLOYS;
        cvy /= NB_FLOYS;
        // Top speed runs from 1.5 px per frame when calm to 5.5 at full strength.
        float maxSpeed = 1.5f + 4f * strength;
        for (int i = 0; i < NB_FLOYS; i++) {
            float ax = (cx - x[i]) * 0.002f + (cvx - vx[i]) * 0.05f;
            float ay = (cy - y[i]) * 0.002f + (cvy - vy[i]) * 0.05f;
            for (int j = 0; j < NB_FLOYS; j++) {
                float dx = x[i] - x[j];
                float dy = y[i] - y[j];
                float d2 = dx * dx + dy * dy;
                // Floys closer than 12 px (144 = 12 squared) push each other apart.
                if ((j != i) && (d2 < 144f)) {
                    ax += dx * 0.02f;
                    ay += dy * 0.02f;
                }
            }
            ax += (random.nextFloat() - 0.5f) * (0.2f + strength);
            ay += (random.nextFloat() - 0.5f) * (0.2f + strength);
            vx[i] += ax;
            vy[i] += ay;
            float speed = (float) Math.sqrt(vx[i] * vx[i] + vy[i] * vy[i]);
            if (speed > maxSpeed) {
                vx[i] = vx[i] * maxSpeed / speed;
                vy[i] = vy[i] * maxSpeed / speed;
            }
            // Adding w before the modulo keeps the position non-negative, as long as one step is
            // shorter than the panel.
            x[i] = (x[i] + vx[i] + w) % w;
            y[i] = (y[i] + vy[i] + h) % h;
        }
        // Decay is per frame. Strength halves after about 138 frames, roughly 7 seconds at 50 ms
        // per frame.
        strength = strength * 0.995f;
    }

    /**
     * The background is not cleared first; paint covers the whole area from the buffer, which
     * avoids flicker.
     */
    public void update(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g) {
        Dimension d = getSize();
        if ((d.width <= 0) || (d.height <= 0)) {
            return;
        }
        // The buffer is rebuilt when the size changes. createImage gives null while the applet is
        // not displayable, and that frame is skipped.
        if ((buffer == null) || (buffer.getWidth(null) != d.width) || (buffer.getHeight(null) != d.height)) {
            buffer = createImage(d.width, d.height);
            if (buffer == null) {
                return;
            }
        }
        Graphics bg = buffer.getGraphics();
        bg.setColor(getBackground());
        bg.fillRect(0, 0, d.width, d.height);
        // The lock keeps positions and strength from a single move step.
        synchronized (this) {
            // The colour runs from (80, 220, 120) when calm to (255, 60, 20) at full strength.
            int red = 80 + (int) (175 * strength);
            bg.setColor(new Color(red, 220 - (int) (160 * strength), 120 - (int) (100 * strength)));
            for (int i = 0; i < NB_FLOYS; i++) {
                int px = (int) x[i];
                int py = (int) y[i];
                // The speed floor avoids dividing by zero. The tail is drawn 10 px long, pointing
                // against the direction of travel.
                float speed = Math.max((float) Math.sqrt(vx[i] * vx[i] + vy[i] * vy[i]), 0.01f);
                int tx = (int) (px - vx[i] / speed * 10);
                int ty = (int) (py - vy[i] / speed * 10);
                bg.fillOval(px - 3, py - 3, 7, 7);
                bg.drawLine(px, py, tx, ty);
            }
        }
        bg.dispose();
        g.drawImage(buffer, 0, 0, null);
    }
}
