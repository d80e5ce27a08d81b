package modelobjects.framework.swing;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import javax.swing.JInternalFrame;
import javax.swing.JMenu;

import org.junit.Test;

public class DesktopPaneTest {

    @Test
    public void listsTilesAndForgetsInternalFrames() throws Exception {
        // outside a scroll pane the desktop takes the size of what it shows: here 800 x 648
        DesktopPane desktop = new DesktopPane();
        JInternalFrame fred = new JInternalFrame("Fred", true, true, true, true);
        JInternalFrame barney = new JInternalFrame("Barney", true, true, true, true);
        fred.setBounds(0, 0, 300, 200);
        fred.setVisible(true);
        barney.setBounds(500, 400, 300, 248);
        barney.setVisible(true);
        desktop.add(fred);
        desktop.add(barney);

        JMenu menu = desktop.getInternalFramesMenu();
        // Frames are listed in the order they were added. The null is the separator before Tile
        // and Cascade, since JMenu.getItem gives null for anything that is not a menu item.
        assertEquals("[Fred, Barney, null, Tile, Cascade]", itemTexts(menu));

        // two frames tile as one row of two columns, 48 pixels kept free at the bottom
        desktop.tileAll();
        HashSet xs = new HashSet();
        xs.add(Integer.valueOf(fred.getX()));
        xs.add(Integer.valueOf(barney.getX()));
        assertEquals(new HashSet(Arrays.asList(new Integer[] {0, 400})), xs);
        assertEquals(400, fred.getWidth());
        assertEquals(600, barney.getHeight());

        // a renamed frame keeps its menu entry in step; a closed one leaves the menu
        barney.setTitle("Wilma");
        fred.setClosed(true);
        assertEquals("[Wilma, null, Tile, Cascade]", itemTexts(menu));
    }

    private static String itemTexts(JMenu menu) {
        StringBuffer texts = new StringBuffer("[");
        for (int i = 0; i < menu.getItemCount(); i++) {
            texts.append(i == 0 ? "" : ", ");
            // A null String appended to a StringBuffer gives "null", which is how separators show
            // in the expected text.
            texts.append(menu.getItem(i) == null ? null : menu.getItem(i).getText());
        }
        return texts.append(']').toString();
    }
}
