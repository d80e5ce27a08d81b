package com.bradetec.mf.common.config.query.impl;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.Select;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.util.HashMap;
import java.util.Iterator;

/**
 * This class represents the attribute selection of a query, kept as a tree of selected attribute names.
 **/
public final class ElementSelection {
	AttributeSetNode m_tree;


	public ElementSelection(Select sel) {
		m_tree = SelectionListToTree(sel);
	}


	/**
	 * Takes in a dirElement and remove from it all the attributes that are not part of the selection in the query
	 */
	public void removeUnselectedAttributes(IDirElement dirEl) throws ReadOnlyException, ConfigException {
		// The root of the selection tree is a set node, matching the element's top-level attribute
		// set.
		removeUnselectedAttributes(dirEl.getAttributes(), m_tree);
	}
	
	private static void removeUnselectedAttributes(IAttributeSet attSet, AttributeSetNode selectionSet) 
													throws ReadOnlyException, ConfigException {

		// The iterator walks the key set of the map returned by getAttributes while
		// deleteAttribute removes entries inside the loop.
		Iterator iterator = attSet.getAttributes().keySet().iterator();
		while (iterator.hasNext()) {
			String attName = (String)iterator.next();
			Object selection =  selectionSet.get(attName);
			Object attVal = attSet.getAttribute(attName);
			// A name absent from the selection level is removed, along with its whole subtree.
			if (selection == null) {
				attSet.deleteAttribute(attName);
			}
			else if (selection instanceof String) {
				// attribute contained in selection, doesn't need to be removed
				continue;
			}
			else if (selection instanceof AttributeListNode) {
				if (!(attVal instanceof IAttributeList))  {
					// we cant have a selection node for an attribute list and an attribute set 
					// with the same name
					attSet.deleteAttribute(attName);
				}
				else {
					// recursive call deleting needed attributes
					removeUnselectedAttributes((IAttributeList)attVal, (AttributeListNode)selection);
				}
			}
			else if (selection instanceof AttributeSetNode) {
				if (!(attVal instanceof IAttributeSet))  {
					// we cant have a selection node for an attribute list and an attribute set 
					// with the same name
					attSet.deleteAttribute(attName);
				}
				else {
					// recursive call deleting needed attributes
					removeUnselectedAttributes((IAttributeSet)attVal, (AttributeSetNode)selection);
				}
			}
		}
	}

	private static void removeUnselectedAttributes(IAttributeList attList, AttributeListNode selectionList) 
													throws ReadOnlyException, ConfigException {
		attList.getCount();
		// Items are visited from the highest index down, so deleting item i never shifts the
		// indices of items that have not been visited yet.
		for (int i = attList.getCount() - 1; i >= 0 ; i--) {
			// List selections are keyed by Integer index, matching what AttributeListNode.insert
			// accepts.
			Object selection =  selectionList.get(new Integer(i));
			Object attVal = attList.getItem(i);
			if (selection == null) {
				// unselected item, delete it
				attList.deleteAttributeItem(i);
			}
			else if (selection instanceof String) {
				// attribute contained in selection, doesn't need to be removed
				continue;
			}

			else if (selection instanceof AttributeListNode) {
				if (!(attVal instanceof IAttributeList))  {
					// we cant have a selection node for an attribute list and an attribute set 
					// with the same name
					attList.deleteAttributeItem(i);
				}
				else {
					// recursive call deleting needed attributes
					removeUnselectedAttributes((IAttributeList)attVal, (AttributeListNode)selection);
				}
			}
			else if (selection instanceof AttributeSetNode) {
				if (!(attVal instanceof IAttributeSet))  {
					// we cant have a selection node for an attribute list and an attribute set 
					// with the same name
					attList.deleteAttributeItem(i);
				}
				else {
					// recursive call deleting needed attributes
					removeUnselectedAttributes((IAttributeSet)attVal, (AttributeSetNode)selection);
				}
			}
		}
	}	
	
	// converts a list of selected attributes into a tree in which every attribute name is a node
	// and in which parent(or ancestor) - child relations indicate specialization in selection
	private static AttributeSetNode SelectionListToTree(Select sel) {
		AttributeName[] nameList = sel.getSelectionList();
		
		AttributeSetNode root = new AttributeSetNode();
		for (int i = 0; i < nameList.length; i++) {
			AttributeName attName = nameList[i];
			if (attName.getComponentCount() != 0) {
				// The first component is the top-level attribute name; the rest of the path goes
				// down into nested sets or lists. Empty names select nothing and are skipped.
				root.insert(attName.getComponent(0), Util.removeFirstComponent(attName));
			}
		}
		return root;
	}
	




	private static class AttributeSetNode extends HashMap {
		/**
		 * Marks a leaf: the attribute is selected in full, with all of its nested content.
		 */
		static final String SELECTETD_ATTRIBUTE = "";
		private int m_level;
		
		AttributeSetNode() {
			this(0);
		}
		
		AttributeSetNode(int level) {
			m_level = level;
		}
		
		public String toString() {
			Iterator iterator = this.keySet().iterator();
			String result = "";
			String spaces = "";
			// Two spaces of indent per tree level.
			for (int i = 0; i < m_level; i++) {
				spaces += "  ";
			}
			while(iterator.hasNext()) {
				Object attName = iterator.next();
				result += "\n" + spaces + attName;
				Object node = get(attName);
				if (node instanceof AttributeSetNode) {
					result += node.toString();
				}
				
			}
			return result;
		}
		
		void insert(Object attName, AttributeName nameLowerLevels) {
			
			// A component of the wrong kind for this node (an Integer under a set, a String under
			// a list) is ignored, and the whole path is dropped.
			if (! correctType(attName)) {
				return;
			}

			if (nameLowerLevels.getComponentCount() == 0) {
				// A full selection replaces any narrower subtree recorded for this name earlier,
				// so the broader selection wins whatever the order.
				put(attName, SELECTETD_ATTRIBUTE);
				return;		
			}
			
			Object insertedBefore = get(attName);
			Object nextComponent = nameLowerLevels.getComponent(0);
			
			if (insertedBefore == null) {
				// The type of the next path component picks the child node type; for example the
				// path a.0.b makes "a" a list node, because 0 is an Integer.
				insertedBefore = (nextComponent instanceof Integer) ? new AttributeListNode(m_level+1) : new AttributeSetNode(m_level+1);
				put(attName, insertedBefore);
			}
			
			// A name already selected in full stays selected in full; a deeper path under it does
			// not narrow the selection.
			if (insertedBefore instanceof String) {
				return;
			}
			
			// AttributeListNode extends AttributeSetNode, so this branch also covers list nodes.
			if (insertedBefore instanceof AttributeSetNode) {
				((AttributeSetNode)insertedBefore).insert(nextComponent,  Util.removeFirstComponent(nameLowerLevels));
			}
		}
		
		boolean correctType(Object nameComponent) {
			return (nameComponent instanceof String);
		}
	}

	// This only differs from the AttributeSetNode in that it insists attributes are represented by Integers
	// instead of Strings
	private static class AttributeListNode extends AttributeSetNode {
		AttributeListNode() {
			this(0);
		}
		
		AttributeListNode(int level) {
			super(level);
		}
		
		/**
		 * List levels accept only Integer indices as names.
		 */
		boolean correctType(Object nameComponent) {
			return (nameComponent instanceof Integer);
		}
	}

}
