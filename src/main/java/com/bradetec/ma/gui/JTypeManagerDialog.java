/*
 * Swing dialog that lists configuration types from a directory service as a tree and shows a
 * chosen type's text in a tab. The tree is built once in the constructor: one node per directory
 * under /mx/configTypes/, holding its elements, grouped by the text before the first underscore
 * and kept sorted by name. A double-click on an element loads that type from the selected
 * workspace's config server and opens or selects a tab named after it. The File menu's Import item
 * sends a chosen file to a ConfigServerUtility connection opened for the import and closed after
 * it.
 */
package com.bradetec.ma.gui;

import com.bradetec.ma.gui.util.JMADialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.ResourceManager;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mx.config.ConfigServerUtility;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigType;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class JTypeManagerDialog
    extends JMADialog
{
    /**
     * Instantiates a new JTypeManagerDialog
     *
     * @param parent MA console parent
     * @param ds     directory service
     */
    public JTypeManagerDialog( JMAFrame parent, IDirectoryAdminService ds )
    {
        // Field initializers run once super returns, so m_tree already exists when the model and
        // renderer are set below.
        super( parent, "typeManager" );

        m_tree.setModel( buildTreeModel( ds ) );
        m_tree.setCellRenderer( new TMCellRenderer() );

    }

    /**
     * Builds the menu bar, the type tree and the tabbed type view.
     */
    public void maInitialize()
    {
        setJMenuBar( createMenuBar() );
        // Row 0 is the root; it is expanded before being hidden so the directory nodes show as the
        // top level.
        m_tree.expandRow( 0 );
        m_tree.setRootVisible( false );
        m_tree.addMouseListener( new MouseAdapter()
        {
            public void mouseClicked( MouseEvent evt ) {
                if( evt.isPopupTrigger() ) {
                    System.out.println("Popup Menu");
                }
                else if( evt.getClickCount() == 2 ) {
                    // detect if mouse click is on a tree node
                    int row = m_tree.getRowForLocation( evt.getX(), evt.getY() );
                    if( row >= 0 ) {
                        TreePath path = m_tree.getPathForRow( row );
                        DefaultMutableTreeNode  node  = (DefaultMutableTreeNode)path.getLastPathComponent();
                        TypeModel typeModel = (TypeModel)node.getUserObject();
                        // Root, directory and group nodes have a null type, so only element nodes
                        // open a tab.
                        if( typeModel.m_type == null ) return;
                        // Tabs are found by title, which is the element name, so a name already
                        // open just gets its tab selected.
                        int tabIndex = m_tab.indexOfTab( typeModel.m_name );
                        if( tabIndex >= 0 ) {
                            m_tab.setSelectedIndex( tabIndex );
                        }
                        else {
                            JTextArea text = new JTextArea();
                            text.setEditable( false );
                            try {
                                IConfigServer server = MgmtConsole.getMgmtConsole().getSelectedWorkspaceWindow().getContext().getConfigContext().getConfigServer();
                                // The version passed is the name of the directory the element was
                                // listed under.
                                IConfigType  type = server.loadConfigType( typeModel.m_name, typeModel.m_version );
                                text.setText( type.toString() );
                            } catch( Exception e ) {
                                // On failure the message is reported and the tab is still added,
                                // with an empty text area.
                                MgmtConsole.getMgmtConsole().notifyMessage(64,
                                       e.getMessage(), e, false );
                                e.printStackTrace();
                            }
                            m_tab.addTab( typeModel.m_name, ResourceManager.getTypeIcon( typeModel.m_type ), new JScrollPane( text ) );
                            m_tab.setSelectedIndex( m_tab.indexOfTab( typeModel.m_name ) );
                        }
                    }
                }
            }
        });

        m_split.setLeftComponent( new JScrollPane( m_tree ) );
        m_split.setRightComponent( m_tab );

        getContentPane().setLayout( new BorderLayout() );
        getContentPane().add( m_split, BorderLayout.CENTER );
    }


    /**
     * cleanup the dialog's resources
     */
    public void maCleanup()
    {
    }

    /**
     * @return the menubar
     */
    private JMenuBar createMenuBar()
    {
        JMenuBar mb = new JMenuBar();

        JMenu mFile = new JMenu("File");
        JMenuItem mFileImport = new JMenuItem("Import...");
        JMenuItem mFileExport = new JMenuItem("Export...");
        JMenuItem mFileClose = new JMenuItem("Close");

        mFileImport.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                JFileChooser iChooser = new JFileChooser();
                iChooser.setApproveButtonText( "OK" );
                // The dialog itself is the chooser's parent; only an approved choice leads to an
                // import.
                int res = iChooser.showOpenDialog( JTypeManagerDialog.this );

                if (res == JFileChooser.APPROVE_OPTION) {
                    String  typeUrl = iChooser.getSelectedFile().getPath();
                    // getParent is cast to MgmtConsole, so the dialog needs a console frame as its
                    // parent.
                    WorkspaceWindow   ww = ((MgmtConsole)getParent()).getSelectedWorkspaceWindow();
                    ConfigServerUtility csu = null;
                    try {
                        csu = new ConfigServerUtility();
                        csu.connect( ww.getContext().getConnectionInfo().getDirectoryService(), true );
                        // The file path is handed to importType as the type location, along with a
                        // fixed namespace string and true.
                        csu.importType( typeUrl, "http://www.vendor.example/mf",true );
                    } catch( ConfigServiceException e ) {
                        MgmtConsole.getMgmtConsole().notifyMessage(64, e.getMessage(), e, false );
                        e.printStackTrace();
                        // Up to two levels of linked exceptions are printed so the import's cause
                        // shows in the output.
                        Exception linked = e.getLinkedException();
                        if( linked != null ) {
                            linked.printStackTrace();
                            if( linked instanceof ConfigServiceException ) {
                                Exception inner = ((ConfigServiceException)linked).getLinkedException();
                                if( inner != null ) {
                                    inner.printStackTrace();
                                }
                            }
                        }
                    } finally {
                        // csu is null only if the constructor threw, and then there is nothing to
                        // disconnect.
                        if( csu != null ) try {
                            csu.disconnect();
                        } catch( ConfigServiceException e ) {
                            MgmtConsole.getMgmtConsole().notifyMessage(64, e.getMessage(), e, false );
                            e.printStackTrace();
                        }
                    }
                }
            }
        } );

        mFileExport.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
            }
        } );

        mFile.add( mFileImport );
        mFile.add( mFileExport );
        mFile.addSeparator();
        mFile.add( mFileClose );

        JMenu mEdit = new JMenu("Edit");
        JMenuItem mEditDelete = new JMenuItem("Delete");

        mEditDelete.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
            }
        } );

        mEdit.add( mEditDelete );

        mb.add( mFile );
        mb.add( mEdit );

        return mb;
    }

    /**
     * An exception from the directory service stops the listing; the root and any directories
     * inserted so far are still returned.
     */
    private TreeModel buildTreeModel( IDirectoryAdminService ds )
    {
        DefaultTreeModel  treeModel = new DefaultTreeModel( new DefaultMutableTreeNode( new TypeModel() ) );
        try {
            IDirIdentity[] dId = ds.listDirectories( "/mx/configTypes/" );
            MutableTreeNode rootNode = (MutableTreeNode)treeModel.getRoot();
            for( int i = 0; i < dId.length; i++ ) {
                String  idName = dId[i].getName();
                // Keeps the last path segment, so a directory listed as /mx/configTypes/v1 shows
                // as v1.
                String newName = idName.substring( idName.lastIndexOf( '/' ) + 1 );
                MutableTreeNode newdNode = new DefaultMutableTreeNode( new TypeModel( newName, null ), true );
                IElementIdentity eId[] =  ds.listElements( idName );
                for( int j=0; j < eId.length; ++j ) {
                    String  eIdName = eId[j].getName();
                    String neweName = eIdName.substring( eIdName.lastIndexOf( '/' ) + 1 );
                    MutableTreeNode  parentNode = newdNode;
                    // group elements under the name part before the first underscore
                    int index = neweName.indexOf( '_' );
                    // index > 0 leaves names with no underscore, or with one only at position 0,
                    // directly under the directory; order_item goes under a group named order.
                    if( index > 0 ) {
                        parentNode = getParentWithName( treeModel, newdNode, neweName.substring( 0,index ) );
                    }
                    String  sVersion = newName;
                    // Element nodes use their name as type, which picks the icon, and cannot have
                    // children, so getParentWithName never takes them as groups.
                    MutableTreeNode neweNode = new DefaultMutableTreeNode( new TypeModel( neweName, neweName, sVersion), false );
                    treeModel.insertNodeInto( neweNode, parentNode, findInsertPosition( parentNode, neweName ) );
                }
                // The directory node is filled before it joins the root, then placed in name
                // order.
                treeModel.insertNodeInto( newdNode, rootNode, findInsertPosition( rootNode, newName ));
            }
        } catch( Exception e ) {
            MgmtConsole.getMgmtConsole().notifyMessage(64, e.getMessage(), e, false );
            e.printStackTrace();
        }

        return treeModel;
    }

    /**
     * Finds the group child with exactly this name, or creates it in sorted position; because it is
     * found before being added, groups never repeat.
     */
    private MutableTreeNode  getParentWithName( DefaultTreeModel treeModel, MutableTreeNode  parentNode, String name )
    {
        for( Enumeration en = parentNode.children(); en.hasMoreElements(); ) {
            DefaultMutableTreeNode  childNode = (DefaultMutableTreeNode)en.nextElement();
            TypeModel   model = (TypeModel)childNode.getUserObject();
            // Requiring getAllowsChildren means an element leaf with the group's name is passed
            // over and a separate group node is made.
            if( model.m_name.equals( name ) && childNode.getAllowsChildren() ) {
                return childNode;
            }
        }
        // A node built this way allows children, so later lookups find it; its null type keeps
        // double-clicks from opening it.
        MutableTreeNode  newNode = new DefaultMutableTreeNode( new TypeModel( name, null ) );
        treeModel.insertNodeInto( newNode, parentNode, findInsertPosition( parentNode, name ));
        return newNode;
    }

    /**
     * Returns the index of the first child whose name sorts after name, or the child count to
     * append. With children a and c, b gives 1; with a and b, a gives 1, so equal names go after
     * existing ones. compareTo is case-sensitive, so Zeta sorts before alpha.
     */
    private int findInsertPosition( MutableTreeNode node, String name )
    {
        int res = -1;

        for( int i=0; i < node.getChildCount(); ++i ) {
            DefaultMutableTreeNode  childNode = (DefaultMutableTreeNode)node.getChildAt(i);
            TypeModel   childModel = (TypeModel)childNode.getUserObject();
            if( childModel.m_name.compareTo( name ) > 0 ) {
                res = i;
                break;
            }
        }

        return res == -1 ? node.getChildCount() : res;
    }

    /**
     * User object of every tree node: m_name is the label and tab title, m_type is null for root,
     * directory and group nodes and the element name otherwise, m_version is the directory name
     * for elements.
     */
    class TypeModel
    {
        public  String m_name;
        public  String m_type;
        public  String m_version;

        public TypeModel() {
            this( "Root", null );
        }
        public TypeModel( String name, String type )  {
            this( name, type, null );
        }
        public TypeModel( String name, String type, String version )  {
            m_name = name;
            m_type = type;
            m_version = version;
        }
        public String  toString() {
            // The renderer shows m_name directly, so this prefixed text is not what appears in the
            // tree.
            return "TypeModel : " + m_name;
        }
    }
    /**
     * Shows each node's plain name and, for element nodes only, the icon for its type; other nodes
     * keep the default folder or leaf icon.
     */
    class TMCellRenderer
        extends DefaultTreeCellRenderer
    {
        public Component getTreeCellRendererComponent( JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
        {
            JLabel c = (JLabel)super.getTreeCellRendererComponent( tree, value, sel, expanded, leaf, row, hasFocus );
            // Assumes every node is a DefaultMutableTreeNode, as buildTreeModel creates them.
            TypeModel typeModel = (TypeModel)((DefaultMutableTreeNode)value).getUserObject();
            if( typeModel != null ) {
                c.setText( typeModel.m_name );
                if( typeModel.m_type != null ) {
                    c.setIcon( ResourceManager.getTypeIcon( typeModel.m_type ) );
                }
            }
            return c;
        }
    }

    private JTree       m_tree = new JTree();
    /**
     * Tree on the left and type tabs on the right, joined in maInitialize.
     */
    private JSplitPane  m_split = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT );
    private JTabbedPane m_tab = new JTabbedPane();
}
