package modelobjects.framework.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultDesktopManager;
import javax.swing.DesktopManager;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/** Desktop for doing multiple document interface.
 */
public class DesktopPane
  extends JDesktopPane
  implements ComponentListener, ContainerListener, Scrollable
{
  /**
   * Values stored in currentLayoutSetting; 0 means no layout has been applied yet.
   */
  private static final int CASCADE = 1;
  private static final int TILE = 2;

  private static final int DEFAULT_OFFSETX = 24;
  private static final int DEFAULT_OFFSETY = 24;

  /**
   * Height taken off the pane height before tiling, so tiled rows never reach the bottom of the
   * pane.
   */
  private static final int UNUSED_HEIGHT = 48;

  /**
   * The constructor appends three trailing items (separator, Tile, Cascade). Window items are
   * always inserted before them, and menu scans stop short of them.
   */
  private static final int NON_WINDOW_ITEM_COUNT = 3;

  /** JScrollPane containing this desktop pane. */
  private JScrollPane scrollpane;

  private int nextX, nextY;
  private int offsetX = DEFAULT_OFFSETX;
  private int offsetY = DEFAULT_OFFSETY;
  private int currentLayoutSetting = 0;

  /** Special case; true if recomputing size already. */
  private boolean recomputeSizeInhibited;

  /** List of JInternalFrames on this desktop. */
  private ArrayList internalFrames;

  /** A menu for accessing the windows on this desktop. */
  private JMenu internalFramesMenu;

  /** Listens for internal frames being closed */
  private InternalFramesWatcher internalFramesWatcher;

  /** Construct desktop pane.
   */
  public DesktopPane()
  {
    // Listening to our own container events lets every added child get a component listener and a
    // menu entry.
    addContainerListener();
    internalFrames = new ArrayList();

    this.internalFramesMenu = new JMenu("Window");
    JMenuItem tileItem = new JMenuItem(new TileAction());
    JMenuItem cascadeItem = new JMenuItem(new CascadeAction());
    internalFramesMenu.addSeparator();
    internalFramesMenu.add(tileItem);
    internalFramesMenu.add(cascadeItem);
    this.internalFramesWatcher = new InternalFramesWatcher();

    setDoubleBuffered();
  }/*DesktopPane*/

  private void addContainerListener()
  {
    this.addContainerListener(this);
  }/*addContainerListener*/

  private void setDoubleBuffered()
  {
    this.setDoubleBuffered(true);
  }/*setDoubleBuffered*/

  public JMenu getInternalFramesMenu()
  {
    return internalFramesMenu;
  }/*getInternalFramesMenu*/

  /** Adds the component to the desktop, cascading it if possible.
   * Brings it to the front.
   */
  public void addCascaded(Component comp)
  {
    super.add(comp);
    if ( comp instanceof JInternalFrame ) cascade( comp );
    moveToFront( comp );
  }/*addCascaded*/

  /** Cascade all the visible internal frames on the desktop, starting at topleft
   * and working back to bottomright.
   */
  public void cascadeAll()
  {
    Component[] comps = getComponents();
    int count = comps.length;
    // Restarting at 0,0 makes a full cascade always begin at the top-left; addCascaded does not
    // reset, so it continues from the last position.
    nextX = nextY = 0;
    // Walks from the highest index down, so the component at index 0 is placed last, at the
    // bottom-right of the cascade.
    for ( int i = count - 1; i >= 0; i-- )
    {
      Component comp = comps[i];
      if ( comp instanceof JInternalFrame && comp.isVisible() )
        cascade( comp );
    }/*for*/
    setCurrentLayoutSetting(CASCADE);
  }/*cascadeAll*/

  /** Tile all the visible internal frames on the desktop.
   */
  public void tileAll()
  {
    DesktopManager manager = getDesktopManager();
    // Without a desktop manager nothing is tiled and the layout setting is left unchanged.
    if ( manager == null ) return;
    Component[] comps = getComponents();
    int count = 0;
    for ( int i = 0; i < comps.length; i++ )
    {
      Component comp = comps[i];
      if ( comp instanceof JInternalFrame && comp.isVisible() )
      {
        ++count;
      }/*if*/
    }/*for*/
    // With no visible frames the setting is still recorded, and the sqrt/division below never sees
    // a zero count.
    if ( count == 0 )
    {
      setCurrentLayoutSetting(TILE);
      return;
    }/*if*/

    // rows = floor(sqrt(count)) >= 1, columns = count / rows, spares = count mod rows. The last
    // "spares" columns each take one extra, shorter row. Example: 7 frames gives 2 rows and 3
    // columns with 1 spare: columns hold 2, 2 and 3 frames.
    double root = Math.sqrt(count);
    int rows = (int)root;
    int columns = count / rows;
    int spares = count - columns * rows;

    Dimension paneSize = getSize();

    int columnWidth = paneSize.width / columns;
    int availableHeight = paneSize.height - UNUSED_HEIGHT;
    int mainHeight = availableHeight / rows;
    // Height of a row in the columns that hold rows + 1 frames.
    int smallerHeight = availableHeight / (rows + 1);

    int rowHeight = mainHeight;
    int x = 0;
    int y = 0;
    int thisRow = rows;
    int normalColumns = columns - spares;

    for ( int i = comps.length - 1; i >= 0; i-- )
    {
      Component comp = comps[i];
      if ( comp instanceof JInternalFrame && comp.isVisible() )
      {
        manager.setBoundsForFrame((JComponent)comp, x, y, columnWidth, rowHeight);
        y += rowHeight;
        // When a column is full, move to the next one. After the normal columns are used up, every
        // later column holds rows + 1 frames at smallerHeight.
        if ( --thisRow == 0 )
        {
          y = 0;
          x += columnWidth;
          if ( --normalColumns <= 0 ) {
            thisRow = rows + 1;
            rowHeight = smallerHeight;
          } else {
            thisRow = rows;
          }
        }/*if*/
      }/*if*/
    }/*for*/
    setCurrentLayoutSetting(TILE);
  }/*tileAll*/

  /** Set the offset to use for cascades.
   */
  public void setCascadeOffsets(int offsetX, int offsetY)
  {
    this.offsetX = offsetX;
    this.offsetY = offsetY;
  }/*setCascadeOffsets*/

  /** Set the offset to use for cascades.
   */
  public void setCascadeOffsets(Point pt)
  {
    this.offsetX = pt.x;
    this.offsetY = pt.y;
  }/*setCascadeOffsets*/

  public Point getCascadeOffsets()
  {
    return new Point(offsetX, offsetY);
  }/*getCascadeOffsets*/

  /** Cascade the specified component, or return it to 0,0 if cascade does
   * not fit.
   */
  protected void cascade(Component comp)
  {
    Dimension paneSize = getSize();
    // Frames are sized to three quarters of the pane. Example: an 800x600 pane gives 600x450
    // frames, so with 24-pixel offsets the seventh step would reach y = 168 + 450 > 600 and wraps
    // back to 0,0.
    int targetWidth = 3 * paneSize.width / 4;
    int targetHeight = 3 * paneSize.height / 4;
    DesktopManager manager = getDesktopManager();
    // Without a manager the frame is placed at 0,0 and the cascade position does not advance.
    if ( manager == null )
    {
      comp.setBounds( 0, 0, targetWidth, targetHeight);
    } else {
      // Wrap to the origin as soon as the next frame would overflow either edge.
      if ( nextX + targetWidth > paneSize.width
      || nextY + targetHeight > paneSize.height )
        nextX = nextY = 0;

      // The cast assumes an internal frame; addCascaded only calls this for JInternalFrame.
      manager.setBoundsForFrame((JComponent)comp, nextX, nextY, targetWidth, targetHeight );
      nextX += offsetX;
      nextY += offsetY;
    }/*if*/
  }/*cascade*/

  /** Recompute the size of this containery so that the scrollpane displays
   * the same as the desktop.
   */
  void recomputeSize()
  {
    // setSize and validate below trigger setBounds and component events that call back here. The
    // flag stops that recursion, and the finally block clears it even if an exception is thrown.
    if ( recomputeSizeInhibited ) return;
    try
    {
      recomputeSizeInhibited = true;
      // The desktop is never smaller than the viewport, and it grows to the right and bottom edges
      // of every visible child. Example: a 700x400 viewport and a frame at 300,300 of size 200x200
      // give 700x500.
      Dimension viewportSize = scrollpane == null ? new Dimension(0, 0) : scrollpane.getViewport().getSize();
      int width = viewportSize.width;
      int height = viewportSize.height;
      Component[] comps = getComponents();
      int n = comps.length;
      for ( int i = 0; i < n; i++ )
      {
        Component comp = comps[i];
        if ( comp.isVisible() )
        {
          Rectangle r = comp.getBounds();
          width = Math.max( width, r.x + r.width );
          height = Math.max( height, r.y + r.height );
        }/*if*/
      }/*for*/

      Dimension size = getSize();
      if ( width != size.width || height != size.height )
      {
        Dimension newSize = new Dimension( width, height );
        setSize( newSize );
        // The preferred size is also set because the scroll pane's viewport lays out its view from
        // it.
        setPreferredSize( newSize );
      }/*if*/

      if ( scrollpane != null )
      {
        scrollpane.invalidate();
        scrollpane.validate();
      }/*if*/
    } finally {
      recomputeSizeInhibited = false;
    }/*try*/
  }/*recomputeSize*/

  /** ContainerListener handler */
  public void componentAdded(ContainerEvent event)
  {
    Component comp = event.getChild();
    // Every child is watched, so moving, resizing, showing or hiding any of them resizes the
    // desktop.
    comp.addComponentListener(this);
    if ( comp instanceof JInternalFrame )
    {
      // A frame added again keeps a single menu entry and a single watcher.
      if ( ! internalFrames.contains(comp) )
      {
        JInternalFrame iframe = (JInternalFrame)comp;
        internalFrames.add(iframe);
        internalFramesMenu.insert(new OpenInternalFrameAction(iframe), internalFramesMenu.getItemCount() - NON_WINDOW_ITEM_COUNT);
        // A null usedChars re-assigns the window items' mnemonics without giving the menu itself
        // one.
        assignMnemonics(internalFramesMenu, null);
        iframe.addInternalFrameListener(internalFramesWatcher);
      }/*if*/
    }/*if*/
    recomputeSize();
  }/*componentAdded*/

  /** ContainerListener handler */
  public void componentRemoved(ContainerEvent event)
  {
    Component comp = event.getChild();
    // Frames leave internalFrames and the menu only when closed, not when removed from the
    // container.
    comp.removeComponentListener(this);
    recomputeSize();
  }/*componentRemoved*/

  /** ComponentListener handler */
  public void componentMoved(ComponentEvent event)
  {
    recomputeSize();
  }/*componentMoved*/

  /** ComponentListener handler */
  public void componentResized(ComponentEvent event)
  {
    recomputeSize();
  }/*componentResized*/

  /** ComponentListener handler.
   */
  public void componentShown(ComponentEvent event)
  {
    recomputeSize();
  }/*componentShown*/

  /** ComponentListener handler.
   */
  public void componentHidden(ComponentEvent event)
  {
    recomputeSize();
  }/*componentHidden*/

  /** Scrollable capabilities.
   */
  public Dimension getPreferredScrollableViewportSize()
  {
    return new Dimension(700, 500);
  }/*getPreferredScrollableViewportSize*/

  /** Scrollable capabilities.
   */
  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
  {
    boolean vertical = orientation == SwingConstants.VERTICAL;
    return vertical ? 25 : 40;
  }/*getScrollableUnitIncrement*/

  /** Scrollable capabilities.
   */
  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
  {
    int fullSize = orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
    // Scrolls 90% of the visible extent, at least 10 pixels. Example: a visible height of 400
    // scrolls 360.
    return Math.max( 10, (int)(fullSize * 0.9) );
  }/*getScrollableBlockIncrement*/

  /** Scrollable capabilities.
   */
  public boolean getScrollableTracksViewportWidth()
  {
    // Not tracking the viewport lets the desktop grow past it, so scroll bars appear.
    return false;
  }/*getScrollableTracksViewportWidth*/

  /** Scrollable capabilities.
   */
  public boolean getScrollableTracksViewportHeight()
  {
    return false;
  }/*getScrollableTracksViewportHeight*/

  /** Apply the bounds only when they actually change, then recompute
   * the size from the components on the desktop.
   */
  public void setBounds(int x, int y, int w, int h)
  {
    // Unchanged bounds are ignored, which avoids a redundant recomputeSize on every layout pass.
    if ( x != getX()
    || y != getY()
    || w != getWidth()
    || h != getHeight() )
    {
      super.setBounds(x, y, w, h);
      recomputeSize();
    }/*if*/
  }/*setBounds*/

  private void refreshSettings() {
    if (getCurrentLayoutSetting()==CASCADE)
      cascadeAll();
    else if (getCurrentLayoutSetting()==TILE)
      tileAll();
  }/*refreshSettings*/
  private void setCurrentLayoutSetting(int setting) {
     currentLayoutSetting = setting;  
  }/*setCurrentLayoutSetting*/
  private int getCurrentLayoutSetting() {
     return currentLayoutSetting;
  }/*getCurrentLayoutSetting*/

  /** Invoked when this desktop pane is added to a native container. */
  public void addNotify()
  {
    super.addNotify();
    JScrollPane scrollpane = (JScrollPane)SwingUtilities.getAncestorOfClass( JScrollPane.class, this );
    // Binds only when this pane is the view of the scroll pane's viewport (parent viewport,
    // grandparent scroll pane). Viewport resizes then resize the desktop as well.
    if ( scrollpane != null && getParent().getParent() == scrollpane )
    {
      this.scrollpane = scrollpane;
      scrollpane.getViewport().addComponentListener( this );
    }/*if*/
  }/*addNotify*/

  /** Remove the menu item in the InternalFramesMenu with the same
   * text as the specified internalFrame's title. */
  void removeMenuItemFor(JInternalFrame internalFrame)
  {
    JMenu menu = internalFramesMenu;
    String name = internalFrame.getTitle();
    // Only the window items are searched. The match is by text, so with duplicate titles the first
    // matching item is removed. Item text follows the title through OpenInternalFrameAction.
    int itemCount = menu.getItemCount() - NON_WINDOW_ITEM_COUNT;

    for ( int i = 0; i < itemCount; i++ )
    {
      JMenuItem menuItem = menu.getItem(i);
      if ( name.equals( menuItem.getText() ) )
      {
        menu.remove(menuItem);
        break;
      }/*if*/
    }/*for*/
  }/*removeMenuItemFor*/

  /** Watches internal frames.
   * When an internal frame is closed, remove its menu item from the
   * internal frames menu
   */
  class InternalFramesWatcher
    extends InternalFrameAdapter
  {

    /** InternalFramesAdapter handler */
    public void internalFrameClosed(InternalFrameEvent e)
    {
      JInternalFrame iframe = e.getInternalFrame();
      internalFrames.remove(iframe);
      removeMenuItemFor(iframe);
    }/*internalFrameClosed*/

  }/*internalFramesWatcher*/

  /** Assign mnemonic keys to all the specified menu bar items,
   * and recursively to all its sub-menus.
   * Each menu of the bar gets a character not yet used by the menus before it.
   */
  public static void assignMnemonics(JMenuBar menubar)
  {
    // Shared across all top-level menus, so no two menus of the bar get the same mnemonic.
    String usedChars = "";
    int count = menubar.getMenuCount();
    for ( int i = 0; i < count; i++ )
    {
      JMenu menu = menubar.getMenu(i);
      usedChars = assignMnemonics(menu, usedChars);
    }/*for*/
  }/*assignMnemonics*/

  /** Assign Mnemonics to the specified menu item.
   * For a menu, its items are assigned first. The item itself gets the first
   * character of its label not contained in usedChars, unless usedChars is null.
   * Returns the used characters including the one just assigned.
   */
  public static String assignMnemonics(JMenuItem menuItem, String usedChars)
  {
    if ( menuItem instanceof JMenu )
    {
      JMenu menu = (JMenu)menuItem;
      // Children of each menu get their own fresh set, so sibling items are unique among
      // themselves only.
      String menuUsedChars = "";
      // The last three items of every menu passed in are skipped, not only those of the window
      // menu.
      int itemCount = menu.getItemCount() - NON_WINDOW_ITEM_COUNT;

      //
      // first, assign mnemonics to all children
      //
      for ( int i = 0; i < itemCount; i++ )
      {
        JMenuItem item = menu.getItem(i);
        // Skips separators and guards against recursing into the menu itself.
        if ( item == null || item == menuItem ) continue;
        menuUsedChars = assignMnemonics( item, menuUsedChars );
      }/*for*/
    }/*if*/
    if ( usedChars != null )
    {
      String label = menuItem.getText();
      int numChars = label == null ? 0 : label.length();
      for ( int i = 0; i < numChars; i++ )
      {
        char c = label.charAt(i);
        char upper = Character.toUpperCase(c);
        // Compares upper case, so 'f' and 'F' clash. The mnemonic keeps the label's own character.
        // Example: after "Fred" takes F, "Frank" gets 'r' and "R" is added.
        int pos = usedChars.indexOf(upper);
        if ( pos == -1 )
        {
          menuItem.setMnemonic(c);
          return usedChars + upper;
        }/*if*/
      }/*for*/
    }/*if*/
    // With a null or empty label, or every character already used, no mnemonic is set and
    // usedChars is returned unchanged.
    return usedChars;
  }/*assignMnemonics*/

  /** Test driver showing a desktop with two internal frames.
   */
  public static void main(String[] args)
  {
    JFrame window = new JFrame( "DesktopPane Test" );
    window.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    window.setBounds( 300, 300, 700, 400 );

    DesktopPane desktopPane = new DesktopPane();
    desktopPane.setSize( 800, 600 );
    JScrollPane desktopScroller = new JScrollPane( desktopPane );
    window.getContentPane().add( desktopScroller, BorderLayout.CENTER );

    JMenuBar menubar = new JMenuBar();
    JMenu windowsMenu = desktopPane.internalFramesMenu;
    windowsMenu.setMnemonic('w');
    menubar.add(windowsMenu);
    window.setJMenuBar(menubar);

    window.validate();
    window.setVisible(true);

    JInternalFrame f1 = new JInternalFrame( "Fred", true, true, true, true );
    f1.setBounds( 100, 100, 200, 200 );
    desktopPane.add( f1 );
    f1.setVisible(true);

    JInternalFrame f2 = new JInternalFrame( "Barney", true, true, true, true );
    f2.setBounds( 300, 300, 200, 200 );
    desktopPane.add( f2 );
    f2.setVisible(true);
  }/*main*/


  /** Action to focus on an internal frame */
  static class OpenInternalFrameAction
    extends AbstractAction
    implements PropertyChangeListener
  {
    private JInternalFrame internalFrame;

    OpenInternalFrameAction(JInternalFrame internalFrame)
    {
      super( internalFrame.getTitle() );
      this.internalFrame = internalFrame;
      internalFrame.addPropertyChangeListener(this);
    }/*OpenInternalFrameAction*/

    public void actionPerformed(ActionEvent event)
    {
      try {
        // Restore from an icon before showing and selecting. A veto from any step skips the steps
        // after it.
        internalFrame.setIcon(false);
        internalFrame.show();
        internalFrame.setSelected(true);
      } catch (PropertyVetoException veto ) {
        // vetoed changes are ignored
      }/*try*/
    }/*actionPerformed*/

    /** Keeps the action name in step with the frame title.
     */
    public void propertyChange(PropertyChangeEvent event)
    {
      if ( "title".equals(event.getPropertyName()) )
      {
        // "Name" is the Action.NAME key, so the menu item text follows the frame's title.
        putValue("Name", (String)event.getNewValue());
      }/*if*/
    }/*propertyChange*/

  }/*OpenInternalFrameAction*/

  /** An implementation of the DesktopManager that draws modifications
   * made to frames as rectangle outlines
   */
  static class ImprovedDesktopMgr
    extends DefaultDesktopManager
  {
    private transient JComponent modComp;
    private transient Rectangle modRect = null;
    private transient JDesktopPane desktop;
    private transient Graphics graphics;

    public ImprovedDesktopMgr()
    {
      modComp = null;
      graphics = null;
    }/*ImprovedDesktopMgr*/

    public void beginDraggingFrame(JComponent f)
    {
      startMods(f);
      drawModBounds();
    }/*beginDraggingFrame*/

    public void dragFrame(JComponent f, int newX, int newY)
    {
      // Each step draws the old outline again in XOR mode to erase it, then draws the new one. The
      // frame itself only moves in endDraggingFrame.
      if ( modComp == f ) {
        drawModBounds();
        modRect.x = newX;
        modRect.y = newY;
        drawModBounds();
      } else {
        // On a mismatch the outline state is left as it was.
        System.out.println("Wrong component!");
      }/*if*/
    }/*dragFrame*/

    public void endDraggingFrame(JComponent f)
    {
      if ( modComp == f ) {
        // Erase the last outline before applying the final bounds and releasing the Graphics.
        drawModBounds();
        setBoundsForFrame(f, modRect.x, modRect.y, modRect.width, modRect.height );
        modComp = null;
        modRect = null;
        graphics.dispose();
        graphics = null;
        desktop.repaint();
        desktop = null;
      } else {
        System.out.println("Wrong component!");
      }/*if*/
    }/*endDraggingFrame*/

    public void beginResizingFrame(JComponent f, int direction)
    {
      startMods(f);
      drawModBounds();
    }/*beginResizingFrame*/

    public void resizeFrame(JComponent f, int newX, int newY, int newWidth, int newHeight)
    {
      if ( modComp == f ) {
        drawModBounds();
        modRect.x = newX;
        modRect.y = newY;
        modRect.width = newWidth;
        modRect.height = newHeight;
        drawModBounds();
      } else {
        System.out.println("Wrong component!");
      }/*if*/
    }/*resizeFrame*/

    public void endResizingFrame(JComponent f)
    {
      if ( modComp == f ) {
        drawModBounds();
        setBoundsForFrame(f, modRect.x, modRect.y, modRect.width, modRect.height );
        modComp = null;
        modRect = null;
        graphics.dispose();
        graphics = null;
        desktop.repaint();
        desktop = null;
      } else {
        System.out.println("Wrong component!");
      }/*if*/
    }/*endResizingFrame*/

    /** Start an outline modification of the given frame, drawing in XOR mode. */
    private void startMods(JComponent f)
    {
      modRect = f.getBounds();
      modComp = f;

      // Requires the frame to sit inside a JDesktopPane; the outline is drawn directly on its
      // Graphics.
      desktop = (JDesktopPane)SwingUtilities.getAncestorOfClass(JDesktopPane.class, f);
      graphics = desktop.getGraphics();
      graphics.setXORMode(Color.white);
    }/*startMods*/

    /** Draws the outline; drawing it twice erases it again. */
    private void drawModBounds()
    {
      Rectangle r = modRect;
      for ( int i = 0; i < 4; i++ )
      {
        // Four nested rectangles, each inset by one more pixel, give an outline four pixels thick.
        graphics.drawRect(r.x + i, r.y + i, r.width - 2 * i, r.height - 2 * i);
      }/*for*/
    }/*drawModBounds*/

  }/*ImprovedDesktopMgr*/

  class TileAction
    extends AbstractAction
  {
    public TileAction() {putProperties();}

    private void putProperties()
    {
      putValue(Action.NAME, "Tile");
      putValue(Action.SHORT_DESCRIPTION,"Tile Windows");
      putValue(Action.LONG_DESCRIPTION,	"Tile Windows");
      putValue(Action.MNEMONIC_KEY, new Integer( 'T' ) );
      putValue(Action.ACTION_COMMAND_KEY, "tile-command");
    }/*putProperties*/

    public void actionPerformed( ActionEvent event )
    {
      tileAll();
    }/*actionPerformed*/
  }/*TileAction*/

  class CascadeAction
    extends AbstractAction
  {
    public CascadeAction() {putProperties();}

    private void putProperties()
    {
      putValue(Action.NAME, "Cascade");
      putValue(Action.SHORT_DESCRIPTION,"Cascade windows");
      putValue(Action.LONG_DESCRIPTION,	"Cascade windows");
      putValue(Action.MNEMONIC_KEY, new Integer( 'C' ) );
      putValue(Action.ACTION_COMMAND_KEY, "cascade-command");
    }/*putProperties*/

    public void actionPerformed( ActionEvent event )
    {
      cascadeAll();
    }/*actionPerformed*/
  }/*CascadeAction*/
}/*DesktopPane*/
