package velnora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileWriter;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;

/** The sketch draws from a metrics log, read again on every frame. Needs a display. */
public class cubicTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @Test
    public void sketchDrawsFromTheMetricsLog() throws Exception
    {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File log = m_tmp.newFile("hm.stf");
        FileWriter w = new FileWriter(log);
        // First line: the column count (4). Then one name and type line per column, then two data
        // rows, 7 lines in all.
        w.write("4\ntime string\nNotifications real\nqueue.Count real\n%CPU real\n12:00:00 3 120 35\n12:00:10 0 90 20\n");
        w.close();

        cubic sketch = new cubic();
        // fName is static and read while drawing, so it must be set before the sketch starts.
        cubic.fName = log.getPath();
        PApplet.runSketch(new String[] { "velnora.cubic" }, sketch);
        // Waits up to 30 s for 10 frames, each of which reads the log again.
        long end = System.currentTimeMillis() + 30000;
        while (sketch.frameCount < 10 && System.currentTimeMillis() < end)
        {
            Thread.sleep(100);
        }
        // Stops drawing so that the fields checked below no longer change.
        sketch.noLoop();
        assertTrue("frames drawn: " + sketch.frameCount, sketch.frameCount >= 10);
        assertEquals(200, sketch.width);
        // Every line of the file is kept, header included: 1 + 4 + 2 = 7.
        assertEquals(7, sketch.lines.length);
        sketch.getSurface().setVisible(false);
    }
}
