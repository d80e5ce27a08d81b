/*
 * Shows a dialog in which the user picks containers, or the components inside containers, from the
 * domain's configuration tree and records them in the dialog's HashMap model. initUI builds the
 * JTree by walking the config server from "/" through buildComponentsTree, which recurses into
 * plain folders. For each MF_CONTAINER element it adds either one container node (container mode)
 * or a container node with one child per entry of its COMPONENTS map. Siblings are kept in
 * collator order, and every selectable node carries a CollectionInfo with its runtime ID and
 * config bean. Selection changes toggle the add action, which on press stores a domain-qualified
 * runtime ID mapped to each selected node's bean.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.ExtendedJScrollPane;
import com.bradetec.ma.gui.util.Helper;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.ResourceManager;
import com.bradetec.ma.plugin.IConfigPluginFactory;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigServer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class CollectionAddPropSheet extends JPropSheetDialog
{

	/**
	 * Created in makeGeneralPanel, so initUI must build the panel before it reads the tree's
	 * model.
	 */
	private JTree m_tree;
	/**
	 * When true the tree offers containers themselves; when false it offers each container's AGENT
	 * node and its components.
	 */
	private boolean m_isContainer;
	Action m_addAction;
	/**
	 * Default-locale collator used by getInsertIndex to order sibling nodes by their displayed
	 * names.
	 */
	private Collator m_collator = Collator.getInstance();

	public CollectionAddPropSheet(JMAFrame parent, boolean isContainer)
	{
		// The resource key sets the dialog's text per mode, and the HashMap class is passed as the
		// model type, cached in hashMapClass after the first lookup; AddAction casts the model to
		// HashMap on that basis.
		super(parent, isContainer ? "container.add" : "collection.add",
			hashMapClass == null ? (hashMapClass = classForName("java.util.HashMap")) : hashMapClass );

		m_isContainer = isContainer;

		// actions
		m_addAction = new AddAction(this, getDefaultOKAction());
	}

	protected void maCleanup()
	{
	}

	public void initUI() throws Exception
	{
		try
		{
			// Must come first because makeGeneralPanel creates m_tree, which the following lines
			// use.
			getContentPane().add(makeGeneralPanel());

			// get the component tree
			IConfigServer configServer = getPluginContext().getConfigContext().getConfigServer();
			String startPath = "/";
			LocalTreeNode rootNode = (LocalTreeNode)m_tree.getModel().getRoot();
			// The root shows the connection's domain name; view paths skip the root because their
			// loop starts at index 1.
			rootNode.setUserObject(getPluginContext().getConnectionInfo().getDomainName());
			buildComponentsTree(configServer, startPath, rootNode);
			// Expanding row 0, the root, makes the top-level folders and containers visible at
			// once.
			m_tree.expandRow(0);

			// Nothing is selected yet, so this starts the add action disabled.
			updateState();
		}
		catch (Exception e)
		{
			// Failures while building the tree are shown to the user and not rethrown, leaving a
			// partly built tree.
			MgmtConsole.displayMessage(4, "Error initializing property sheet.", e, true);
		}
	}

	public void initForm() throws Exception
	{} 

	private JPanel makeGeneralPanel()
	{
		// model
		m_tree = new JTree(new DefaultTreeModel(new LocalTreeNode(this, "Domain")));
		// Discontiguous selection lets several items be added with one press of the add button.
		m_tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		m_tree.setShowsRootHandles(false);
		m_tree.setCellRenderer(new LocalTreeCellRenderer(this));
		m_tree.addTreeSelectionListener(
			new TreeSelectionListener()	{
				public void valueChanged(TreeSelectionEvent e)
				{
					updateState();
				}
			}
		);
		m_tree.addMouseListener(
			new MouseAdapter()
			{
				public void mouseClicked(MouseEvent evt)
				{
					// A double click finds the dialog button bound to m_addAction and clicks it,
					// so it goes through that button just as a press would.
					if (evt.getClickCount() == 2)
					{
						Helper.getDescendentButtonWithAction(CollectionAddPropSheet.this, m_addAction)
							.doClick();
					}
				}
			}
		);

		JPartitionPanel panel = new JPartitionPanel(false, "r", null);
		panel.add(new ExtendedJScrollPane(m_tree));
		
		return panel;
	}

	private void updateState()
	{
		boolean enabled = false;
		// every selected node must hold a collection entry
		TreePath[] selectedPaths = m_tree.getSelectionPaths();
		if (selectedPaths != null && selectedPaths.length != 0)
		{
			enabled = true;
			for (int i = 0; i < selectedPaths.length; i++)
			{
				LocalTreeNode selectedNode = (LocalTreeNode)selectedPaths[i].getLastPathComponent();

				// The action is enabled only when every selected node's user object is a
				// CollectionInfo; the root and folder nodes hold plain strings, so selecting any
				// of them disables it.
				if (!((m_tree.getModel().isLeaf(selectedNode) && selectedNode.getUserObject() instanceof CollectionInfo) ||
					selectedNode.getUserObject() instanceof CollectionInfo))
				{
					enabled = false;
					break;
				}
			}
		}

		m_addAction.setEnabled(enabled);
	}

	public Action[] getButtonActions()
	{
		ArrayList actionList = new ArrayList();

		actionList.add(m_addAction);
		actionList.add(getDefaultCancelAction());

		return (Action[])actionList.toArray(new Action[actionList.size()]);
	}

	// build tree for components
	private void buildComponentsTree(IConfigServer configServer, String path, LocalTreeNode parentNode) throws Exception
	{
		// iterate through all children elements
		Set childrenSet = configServer.list(path);

		// Each child entry is a map of attributes such as _FOLDER_NAME, _ELEMENT_IDENTITY, TYPE
		// and TEMPLATE_TYPE.
		Iterator i = childrenSet.iterator();
		while (i.hasNext())
		{
			HashMap values = (HashMap) i.next();

			String folderName = (String) values.get("_FOLDER_NAME");
			// Entries without a folder name are named by their element identity.
			if (folderName == null)
				folderName = ((IElementIdentity)values.get("_ELEMENT_IDENTITY")).getName();

			String shortFolderName = folderName.substring(folderName.lastIndexOf('/') + 1);
			// Entries whose last path segment starts with an underscore are skipped together with
			// everything below them.
			if (shortFolderName.startsWith("_"))
				continue;

			final IElementIdentity elementID = (IElementIdentity)values.get("_ELEMENT_IDENTITY");
			if (elementID != null)
			{
				String templateType = (String)values.get("TEMPLATE_TYPE");
				// Prototype templates are left out of the tree.
				if (templateType != null && templateType.equals("prototype"))
					continue;

				String type = (String)values.get("TYPE");
				//	retrieve element and add it to the tree
				if (type != null && type.equals("MF_CONTAINER"))
				{
					IConfigBean configBean = (IConfigBean)configServer.loadConfigElement(elementID.getName());
					String containerName = (String)configBean.getAttribute("CONTAINER_NAME");

					// No container name is passed, so getRuntimeID returns the container name
					// alone, e.g. "C1".
					CollectionInfo collectionInfo = new CollectionInfo(
						containerName,
						elementID.getName(),
						configBean
					);

					if (m_isContainer)
					{
						LocalTreeNode containerNode = addComponent(parentNode, collectionInfo, type);
						TreeNode[] treeNodes = containerNode.getPath();
						StringBuffer buffer = new StringBuffer();
						// The view path joins the names of all nodes below the root; for root,
						// "Servers", "c1" it is "/Servers/c1".
						for (int l = 1; l < treeNodes.length; l++)
						{
							buffer.append("/").append(treeNodes[l]);
						}
						collectionInfo.setViewPath(buffer.toString());
						continue;
					}

					addComponents(configBean, collectionInfo, parentNode);
				}
				continue;
			}

			// A folder entry gets a folder node and is listed recursively, using its full folder
			// name as the next path.
			if (values.containsKey("_FOLDER_NAME") && !values.containsKey("TYPE"))
			{
				String shortName = shortFolderName;
				String newPath = (String)values.get("_FOLDER_NAME");
				LocalTreeNode folderNode = addComponent(parentNode, shortName, "folder");
				buildComponentsTree(configServer, newPath, folderNode);
			}
		}
	}

	private void addComponents(IConfigBean configBean, CollectionInfo collectionInfo, LocalTreeNode parentNode)
	{
		IAttributeMap components = (IAttributeMap)configBean.getAttribute("COMPONENTS");
		
		// add container for components
		String configPath = configBean.getName();
		// This node's runtime ID becomes "AGENT" qualified by the container name, e.g.
		// "C1:ID=AGENT".
		LocalTreeNode containerNode = addComponent(
			parentNode, 
			new CollectionInfo("AGENT", configPath, (String)configBean.getAttribute("CONTAINER_NAME"), configBean), 
			"MF_CONTAINER"
		);

		// list of components is empty
		if (components.isEmpty())
			return;

		Set componentKeys = components.keySet();
		Iterator componentsIter = componentKeys.iterator();
		while (componentsIter.hasNext())
		{
			String component = (String)componentsIter.next();
			IAttributeMap componentDesc = (IAttributeMap)components.getAttribute(component);
			IConfigBean componentBean = (IConfigBean)componentDesc.getAttribute("CONFIG_REF");
			String componentType = componentBean.getConfigType().getName();
			String configRefPath = componentBean.getName();

			// A reference ending in "_Default" is trimmed to its parent path, so "/x/Log_Default"
			// becomes "/x" and the node shows "x".
			if (configRefPath.endsWith("_Default"))
			{
				int index = configRefPath.lastIndexOf('/');
				configRefPath = configRefPath.substring(0, index);
			}

			// The component's runtime ID is qualified by the container's runtime ID, e.g. key
			// "Log" in container "C1" gives "C1:ID=Log".
			addComponent(containerNode, 
				new CollectionInfo(component, configRefPath, collectionInfo.getRuntimeID(), componentBean),
				componentType
			);
		}
	}

	private LocalTreeNode addComponent(LocalTreeNode parentNode, Object userData, String type)
	{
		DefaultTreeModel treeModel = (DefaultTreeModel)m_tree.getModel();
		LocalTreeNode childNode = new LocalTreeNode(this, userData, type);

		// insertNodeInto notifies the model's listeners, so the shown tree updates at the sorted
		// position.
		treeModel.insertNodeInto(childNode, parentNode, getInsertIndex(parentNode, childNode));
		return childNode;
	}

	private int getInsertIndex(MutableTreeNode parentNode, MutableTreeNode newChild)
	{
		String childName = newChild.toString();
		int childCount = parentNode.getChildCount();

		for (int i = 0; i < childCount; i++)
		{
			MutableTreeNode element = (MutableTreeNode)parentNode.getChildAt(i);
			// Returns the index of the first sibling not sorting before the new name, so equal
			// names go in front; with "alpha", "gamma" and new "beta" the result is 1, and it is
			// the child count if all sort before.
			int value = m_collator.compare(childName, element.toString());
			if (value <= 0)
				return i;
		}

		return childCount;
	}

	static Class hashMapClass;

	static Class classForName(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			// A missing class is turned into NoClassDefFoundError, so callers need not handle a
			// checked exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	static class AddAction extends BasicGuiAction
	{
		private final CollectionAddPropSheet sheet;

		public AddAction(CollectionAddPropSheet sheet, Action action)
		{
			super("dialog.ok", action);
			this.sheet = sheet;
		}

		public void actionPerformed(ActionEvent e)
		{
			// The CollectionInfo cast below relies on updateState having enabled this action only
			// when every selected node holds one.
			TreePath[] selectedPaths = sheet.m_tree.getSelectionPaths();
			if (selectedPaths != null)
			{
				HashMap paths = (HashMap)sheet.getModel();
				String domainName = sheet.getPluginContext().getConnectionInfo().getDomainName();

				for (int i = 0; i < selectedPaths.length; i++)
				{
					LocalTreeNode selectedNode = (LocalTreeNode)selectedPaths[i].getLastPathComponent();
					CollectionInfo userObject = (CollectionInfo)selectedNode.getUserObject();
					// Builds the key as domain name, a dot, then the runtime ID, e.g. "dom" and
					// "C1:ID=Log" give "dom.C1:ID=Log".
					String path = new StringBuffer().append(domainName).append(".").append(userObject.getRuntimeID()).toString();
					// A key already in the model keeps its existing bean; repeated selections
					// never overwrite it.
					if (!paths.containsKey(path))
					{
						paths.put(path, userObject.getConfigBean());
					}
				}
			}
			// Handing the event on afterward lets the superclass, built around the default OK
			// action, finish the dialog once the model is filled.
			super.actionPerformed(e);
		}
	}
	
	public static class LocalTreeCellRenderer extends DefaultTreeCellRenderer
	{
		public LocalTreeCellRenderer(CollectionAddPropSheet sheet)
		{
		}

		public Component getTreeCellRendererComponent(
			JTree tree,
			Object value,
			boolean selected,
			boolean expanded,
			boolean leaf,
			int row,
			boolean hasFocus)
		{
			// DefaultTreeCellRenderer returns itself from this call, so the cast to this subclass
			// holds.
			LocalTreeCellRenderer comp = (LocalTreeCellRenderer)super.getTreeCellRendererComponent(tree, value,
				selected, expanded, leaf, row, hasFocus);

			if (value != null)
			{
				// Every node this dialog inserts is a LocalTreeNode, and the renderer replaces the
				// label and icon with that node's own.
				LocalTreeNode node = (LocalTreeNode)value;
				comp.setText(node.toString());
				comp.setIcon(node.getIcon(expanded, selected, leaf, hasFocus));
			}
			return comp;
		}
	}


	public static class LocalTreeNode extends DefaultMutableTreeNode
	{
		private String m_type;
		private final CollectionAddPropSheet sheet;
	
		public LocalTreeNode(CollectionAddPropSheet sheet, String type)
		{
			this(sheet, null, type);
		}

		public LocalTreeNode(CollectionAddPropSheet sheet, Object userObj, String type)
		{
			super(userObj);
			this.sheet = sheet;
			m_type = null;
			m_type = type;
		}

		public Icon getIcon(boolean expanded, boolean selected, boolean leaf, boolean hasFocus)
		{
			Icon icon = null;
			// folder node
			if (m_type != null && m_type.equals("folder"))
			{
				if (expanded)
					icon = UIManager.getIcon("Tree.openIcon");
				else
					icon = UIManager.getIcon("Tree.closedIcon");
			}
			// item node
			else
			{
				if (getUserObject() instanceof CollectionInfo)
				{
					CollectionInfo collectionInfo = (CollectionInfo)getUserObject();
					// The plugin factory is looked up by node type and the bean's config type
					// version, and the icon is loaded relative to that factory's class, or this
					// class when none is found.
					String version = collectionInfo.getConfigBean().getConfigType().getVersion();
					IConfigPluginFactory factory = sheet.getPluginContext()
						.getConfigContext()
						.getPluginFactory(m_type, version, null);

					if (factory != null)
						icon = ResourceManager.getTypeIcon(factory.getClass(), m_type);
					else
						icon = ResourceManager.getTypeIcon(getClass(), m_type);
				}
				else
				{
					icon = ResourceManager.getTypeIcon(getClass(), m_type);
				}
			}
			return icon;
		}
	}

	class CollectionInfo
	{
		private String m_runtimeID;
		private String m_linkName;
		private String m_viewPath;
		private String m_containerName;
		private IConfigBean m_configBean;

		public CollectionInfo(String runtimeID, String linkName, IConfigBean configBean)
		{
			this(runtimeID, linkName, null, configBean);
		}

		public CollectionInfo(String runtimeID, String linkName, String containerName, IConfigBean configBean)
		{
			m_runtimeID = runtimeID;
			m_linkName = linkName;
			// The view path equals the link name until setViewPath replaces it, which happens only
			// in container mode.
			m_viewPath = m_linkName;
			m_containerName = containerName;
			m_configBean = configBean;
		}

		public String toString()
		{
			// The displayed name is the text after the last slash, or the whole link name when it
			// has none.
			int index = m_linkName.lastIndexOf("/");
			if (index == -1)
				return m_linkName;
			return m_linkName.substring(index + 1);
		}

		public String getRuntimeID()
		{
			StringBuffer buffer = new StringBuffer();
			// With a container name "C1" and runtime ID "Log" the result is "C1:ID=Log"; without a
			// container name it is the runtime ID alone.
			if (m_containerName != null)
				buffer.append(m_containerName).append(":ID=");
			buffer.append(m_runtimeID);
			return buffer.toString();
		}

		public IConfigBean getConfigBean()
		{
			return m_configBean;
		}

		public void setViewPath(String path)
		{
			m_viewPath = path;
		}

		public String getViewPath()
		{
			return m_viewPath;
		}

	}

}
