/*
 * Stores values in a tree addressed by multi-part attribute names. The public methods split an
 * AttributeName into its first component and the rest, then hand both to the root node, which
 * recurses down one component per level. Each node is a HashMap from a component to either a child
 * node or a Payload leaf, and each node can also hold its own payload value. Set nodes accept only
 * String components and list nodes only Integer ones; the type of the following component decides
 * which kind is created on insert. A name with no components addresses the root's own payload.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.query.AttributeName;

import java.util.HashMap;
import java.util.Iterator;

public final class AttributeAssociationTree {

    /**
     * Counts only the root's direct entries; nested entries and the root's own payload are not
     * included.
     */
    public int size() {
    	return m_tree.size();
    }
    
    public AttributeAssociationTree () {
    	
        m_tree = new AttributeSetNode (); 
    }
    
    public AttributeAssociationTree(AttributeSetNode tree) {
    	m_tree = tree;
    }
    
    /**
     * Returns the part of the tree stored under the given top-level name component.
     *
     * @return AttributeAssociationTree if the component leads to a non-terminal node,
     *         the payload value if it leads to a terminal node,
     *         null if nothing is stored under the component.
     */
    public Object getSubtree(Object nameComponent) {
        Object node = m_tree.get(nameComponent);
        if (null == node) {
            return null;
        }

        if (node instanceof AttributeSetNode) {
            // The new wrapper shares the node rather than copying it, so changes made through the
            // returned tree are visible in this one.
            return new AttributeAssociationTree((AttributeSetNode)node);
        } else if (node instanceof Payload) {
            // in this case we just return the Payload's value
            return (((Payload)node).getValue());
        } else {
            throw new IllegalArgumentException();
        }
    }

    public void insertPayload(AttributeName attName,  Object payLoad) {
    	if (attName.getComponentCount() == 0) {
    		m_tree.insertPayload(payLoad);
    	} else {
    		m_tree.insertPayload(attName.getComponent(0), com.bradetec.mf.common.config.query.impl.Util.removeFirstComponent(attName), payLoad);
    	}
    }

    public void removeNode(AttributeName attName) {
    	if (attName.getComponentCount() == 0) {
    		// An empty name empties the root's map of children, but the root's own payload field
    		// is left as it is.
    		m_tree.clear();
    		return;
    	} 
 		m_tree.removeNode(attName.getComponent(0), com.bradetec.mf.common.config.query.impl.Util.removeFirstComponent(attName));
    }

    public Object removePayload(AttributeName attName) {
        if ( attName.getComponentCount() == 0 ) {
            return m_tree.removePayload();
        }
        return m_tree.removePayload(attName.getComponent(0), com.bradetec.mf.common.config.query.impl.Util.removeFirstComponent(attName));
    }
        
    public Object getPayload(AttributeName attName) {
        if ( attName.getComponentCount() == 0 ) {
            return m_tree.getPayload();
        }
        return m_tree.getPayload(attName.getComponent(0), com.bradetec.mf.common.config.query.impl.Util.removeFirstComponent(attName));
    }
    
    
    
    private class AttributeSetNode extends HashMap {
        
        /**
         * Depth of this node, with the root at zero; it is used only to indent toString output and
         * to give each child a level one higher.
         */
        private int m_level = 0;
        /**
         * Value stored at this node itself, separate from the values kept as Payload leaves under
         * its keys; null means there is none.
         */
        private Object m_payLoad;
        
        AttributeSetNode 
        (int level) {
            m_level = level; 
            m_payLoad = null;
        }
        
        AttributeSetNode 
        () {
            this(0);
        }
            
        @Override
        public String toString (){
            Object nameComponent;
            Iterator itr = keySet().iterator();
            
            // Output starts with P or NP, for whether this node has its own payload, then lists
            // each key on a new line indented two spaces per level; leaves print only their key
            // and nested nodes recurse. Example: a root whose key a holds a leaf gives NP, then a
            // line with a.
            String result = m_payLoad != null ? "P " : "NP ";
            String count = "";
            for (int i =0; i< m_level; i++){
                count += "  ";
            }
            
            while (itr.hasNext()){
                nameComponent = itr.next();
                result += "\n" + count + nameComponent;
                Object subtree = get (nameComponent);
                if (subtree instanceof AttributeSetNode) {
                    result += subtree.toString();
                }
            }
            
            return result;
        }

        void insertPayload (Object payLoad){
            m_payLoad = payLoad;
        }
        
        Object removePayload (){
            Object payLoad = m_payLoad;
            m_payLoad = null;
            return payLoad;
        }

        Object getPayload (){
            return m_payLoad;
        }

        Object removePayload 
        (Object nameComponent, AttributeName nameLowerLevels) {
            if (!correctType (nameComponent)){
                throw new IllegalArgumentException();
            }
            Object nextLevel = get (nameComponent);
            if (null == nextLevel){
                return null;
            }
            if (nameLowerLevels.getComponentCount() == 0) {
                // A node keeps its children and only loses its own payload; a leaf entry is
                // dropped from the map entirely and its value returned.
                if (nextLevel instanceof AttributeSetNode){                
                    return ((AttributeSetNode)nextLevel).removePayload();
                } else {
                    return ((Payload)remove(nameComponent)).getValue();
                }
            }

            // A leaf cannot have deeper components, so a longer name that passes through it is
            // rejected.
            if (!(nextLevel instanceof AttributeSetNode)) {
                throw new IllegalArgumentException();
            }

            return ((AttributeSetNode)nextLevel).removePayload
            (nameLowerLevels.getComponent(0), 
                    com.bradetec.mf.common.config.query.impl.Util.removeFirstComponent(nameLowerLevels));
        }

        Object getPayload 
        (Object nameComponent, AttributeName nameLowerLevels) {
            if (!correctType (nameComponent)){
                throw new IllegalArgumentException();
            }
            Object nextLevel = get (nameComponent);
            if (null == nextLevel){
                return null;
            }
            if (nameLowerLevels.getComponentCount() == 0) {
                // return the payload stored at the next level
                return (nextLevel instanceof AttributeSetNode) ? ((AttributeSetNode)nextLevel).getPayload() : ((Payload)nextLevel).getValue();
            } else {

                if (!(nextLevel instanceof AttributeSetNode)) {
                    throw new IllegalArgumentException();
                }

                return ((AttributeSetNode)nextLevel).getPayload
                (nameLowerLevels.getComponent(0), 
                        com.bradetec.mf.common.config.query.impl.Util.removeFirstComponent(nameLowerLevels));
            }
        }

        void removeNode 
        (Object nameComponent, AttributeName nameLowerLevels) {
            if (!correctType (nameComponent)){
                throw new IllegalArgumentException();
            }
            
            // With no deeper components the entry is removed; the lookup below then finds nothing
            // and returns, so a whole subtree goes in one step.
            if (nameLowerLevels.getComponentCount() == 0) {
                remove(nameComponent);
            }

            Object nextLevel = get (nameComponent);
            if (null == nextLevel){
                return;
            }

            // Descending through a leaf is rejected as in the other lookups, while a missing
            // intermediate key just ends the call without error.
            if (!(nextLevel instanceof AttributeSetNode)) {
                throw new IllegalArgumentException();
            }

            ((AttributeSetNode)nextLevel).removeNode
            (nameLowerLevels.getComponent(0), 
                    com.bradetec.mf.common.config.query.impl.Util.removeFirstComponent(nameLowerLevels));
        }
        
        void insertPayload 
        (Object nameComponent, AttributeName nameLowerLevels, Object payLoad) {
            if (!correctType (nameComponent)){
                throw new IllegalArgumentException();
            }
            Object nextLevel = get (nameComponent);
            // At the last component, an existing node only has its own payload replaced and keeps
            // its children; otherwise any leaf there is overwritten.
            if (nameLowerLevels.getComponentCount() == 0) {
                // the payload
                if ( nextLevel != null && nextLevel instanceof AttributeSetNode ) {
                    ((AttributeSetNode)nextLevel).insertPayload(payLoad);
                } else {
                    put (nameComponent, new Payload(payLoad));
                }
            } else {
                // the type of the next component decides whether the new node is a list
                Object subComp = nameLowerLevels.getComponent(0);
                 // Example: inserting v under components a, 0 into an empty root creates an
                 // AttributeListNode at level 1 under a, because 0 is an Integer, and that node
                 // then stores Payload v under key 0.
                 if (nextLevel == null) {
                     if (subComp instanceof Integer ) {
                         nextLevel = new AttributeListNode(m_level + 1);
                     } else {
                        nextLevel = new AttributeSetNode(m_level + 1);
                     }
                     put (nameComponent, nextLevel);
                 } else if (nextLevel instanceof Payload) {
                     // A leaf in the way is promoted. For example, with a holding leaf x,
                     // inserting under a, b puts a set node under a whose own payload is x, so
                     // getPayload for a still returns x.
                     AttributeSetNode nextNextLevel = null;
                     if (subComp instanceof Integer ) {
                         nextNextLevel = new AttributeListNode(m_level + 1);
                     } else {
                        nextNextLevel = new AttributeSetNode(m_level + 1);
                     }
                     Payload oldPayload = (Payload) nextLevel;
                     nextNextLevel.insertPayload(oldPayload.getValue());  // move old value down (under)
                     put (nameComponent, nextNextLevel); // insert new one, who then contains the old one
                     nextLevel = nextNextLevel;
                 }
                ((AttributeSetNode)nextLevel).insertPayload(subComp,
                    com.bradetec.mf.common.config.query.impl.Util.removeFirstComponent(nameLowerLevels), payLoad);
            }
        }
    
        boolean correctType 
        (Object nameComponent){
            // Set nodes accept only String components; any other type makes lookups, inserts and
            // removals at this node throw IllegalArgumentException.
            return nameComponent instanceof String;
        }
    }
    
    private final class AttributeListNode extends AttributeSetNode {

        AttributeListNode 
        (int level) {
            super (level);
        }

        AttributeListNode 
        () {
            this(0);
        }

        @Override
        boolean correctType 
        (Object nameComponent){
            // List nodes are indexed by Integer components instead, so a String component under a
            // list node is rejected.
            return nameComponent instanceof Integer;
        }
    }
    
    /**
     * The root is a set node, so top-level components must be Strings for the checked operations;
     * getSubtree does no type check and simply finds nothing for other keys.
     */
    private AttributeSetNode m_tree;
    
    /**
     * Wraps a terminal value so the map can tell it apart from a child node, and so that a null
     * value still occupies its key.
     */
    private final class Payload {
        Object m_value;
        
        Payload(Object value){
            m_value = value;
        }
        
        Object getValue(){
            return m_value;
        }
    }
}
