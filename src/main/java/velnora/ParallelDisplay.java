package velnora;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Shows rows of numbers on parallel axes, one axis per column and one line per row. The look
 * comes from the UI class that UIManager names under "velnora.ParallelDisplayUI".
 */
public class ParallelDisplay extends JComponent {

    /**
     * Must match the key that VelnoRaView puts into UIManager before the first MainFrame is built.
     */
    private static final String uiClassID = "velnora.ParallelDisplayUI";
    /**
     * Starts as empty arrays, so the getters never return null before setData.
     */
    private String[] axisNames = new String[0];
    private String[] rowLabels = new String[0];
    private float[][] values = new float[0][];

    public ParallelDisplay() {
        updateUI();
    }

    public void updateUI() {
        setUI(UIManager.getUI(this));
    }

    public String getUIClassID() {
        return uiClassID;
    }

    /** values[row][axis]; rowLabels names each row (the time of its sample). */
    public void setData(String[] names, String[] labels, float[][] rows) {
        // The arrays are kept as passed, and the getters return these same arrays.
        axisNames = names;
        rowLabels = labels;
        values = rows;
        repaint();
    }

    public String[] getAxisNames() {
        return axisNames;
    }

    public String[] getRowLabels() {
        return rowLabels;
    }

    public float[][] getValues() {
        return values;
    }
}
