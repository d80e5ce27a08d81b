package velnora;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Shows a metrics log on parallel axes. The log is a simple table file: the column count, then
 * one "name type" line per column ("time string", "Notifications real", ...), then one row of
 * space-separated values per line. Columns of type string label the rows; the others are axes.
 */
public class MainFrame extends JFrame {

    /**
     * Created with the frame. VelnoRaView registers the UI class for ParallelDisplay before it
     * first builds a MainFrame.
     */
    private ParallelDisplay display = new ParallelDisplay();
    private JLabel status = new JLabel(" ");
    /**
     * Stays null until openFile, so a refresh before then does nothing.
     */
    private String url = null;

    public MainFrame() {
        super("Metrics");
        setName("parvisFrame"); // NOI18N
        // Closing only hides the frame. VelnoRaView keeps this instance and shows it again with
        // setVisible and refresh.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        getContentPane().add(display, BorderLayout.CENTER);
        getContentPane().add(status, BorderLayout.SOUTH);
        pack();
    }

    /** Reads the table at the URL and shows the frame. */
    public void openFile(String fileUrl) {
        url = fileUrl;
        refresh();
        setVisible(true);
    }

    /** Reads the table again, so rows added since are shown. */
    public void refresh() {
        if (url == null) {
            return;
        }
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new URL(url).openStream()));
            // The first line is the column count. A missing line or a non-number ends up in the
            // catch below, and the display keeps its earlier data.
            int columns = Integer.parseInt(in.readLine().trim());
            Vector names = new Vector();
            boolean[] numeric = new boolean[columns];
            int labelColumn = -1;
            for (int i = 0; i < columns; i++) {
                StringTokenizer header = new StringTokenizer(in.readLine());
                String name = header.nextToken();
                // A header line with only a name counts as numeric.
                String type = header.hasMoreTokens() ? header.nextToken() : "real";
                numeric[i] = !type.equals("string");
                if (numeric[i]) {
                    names.add(name);
                } else if (labelColumn < 0) {
                    // Only the first string column labels rows. Any later string columns are read
                    // but dropped.
                    labelColumn = i;
                }
            }
            Vector labels = new Vector();
            Vector rows = new Vector();
            String line;
            while ((line = in.readLine()) != null) {
                StringTokenizer fields = new StringTokenizer(line);
                // Lines with a different field count are skipped, such as a row written under an
                // older header.
                if (fields.countTokens() != columns) {
                    continue;
                }
                float[] row = new float[names.size()];
                String label = "";
                int axis = 0;
                for (int i = 0; i < columns; i++) {
                    String field = fields.nextToken();
                    if (numeric[i]) {
                        // A value that is not a float aborts the whole read, so none of the new
                        // rows are shown.
                        row[axis++] = Float.parseFloat(field);
                    } else if (i == labelColumn) {
                        label = field;
                    }
                }
                labels.add(label);
                rows.add(row);
            }
            display.setData((String[]) names.toArray(new String[names.size()]),
                    (String[]) labels.toArray(new String[labels.size()]),
                    (float[][]) rows.toArray(new float[rows.size()][]));
            // For example "12 samples, last at 12:00:05".
            status.setText(rows.size() + " samples" + (labels.isEmpty() ? "" : ", last at " + labels.lastElement()));
        } catch (Exception ex) {
            // The message names the URL and the exception. The data already shown stays in place.
            status.setText("Cannot read " + url + ": " + ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    // already read
                }
            }
        }
    }

    public ParallelDisplay getDisplay() {
        return display;
    }
}
