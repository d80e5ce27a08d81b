/*
 * Stores payloads in a tree addressed by multi-component attribute names; each node is a HashMap
 * from one name component to either a child node or a leaf wrapper. Each public method takes the
 * first component as the key and passes it, with the rest from Util.removeFirstComponent, to the
 * root node. The root then recurses one level per component until the remainder is empty. Children
 * keyed by String sit in set nodes and children keyed by Integer in list nodes, and any branch can
 * carry its own payload beside its children; an empty name addresses the root's own payload.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.impl.Util;

import java.util.HashMap;
import java.util.Iterator;

public final class AttributeAssociationTree {
  /**
   * Counts only the root's direct children; the root's own payload is not included.
   */
  public int size() {
    return m_tree.size();
  }
  
  public AttributeAssociationTree() {
    m_tree = new AttributeSetNode();
  }

  
  /**
   * Wraps the given node without copying it, so a tree returned by getSubtree shares nodes with
   * this one and edits made through either show in both.
   */
  public AttributeAssociationTree( AttributeSetNode newTree) {
    m_tree = newTree;
  }
  
    
  // NOTE: Caller must distinguish between leaf is null and subtree pointed to by key is null.
  public Object getSubtree( Object key) {
    // Looks only at the root's direct children; a deeper lookup needs getSubtree called again on
    // each returned tree.
    Object subTree = m_tree.get( key);
    if ( subTree == null) {
      return null;
    }
    if ( subTree instanceof AttributeSetNode) {
      return new AttributeAssociationTree( (AttributeSetNode)subTree);
    }
    else if ( subTree instanceof Payload) {
      return ((Payload)subTree).getValue();
    }
    throw new IllegalArgumentException();
  }
  
  public void insertPayload( AttributeName attributeName, Object payload) {
    if ( attributeName.getComponentCount() == 0) {
      m_tree.insertPayload( payload);
    } else {
      m_tree.insertPayload( attributeName.getComponent(0), Util.removeFirstComponent( attributeName), payload);
    }
  }
  
  /**
   * With an empty name only the map is cleared, so the root loses all its children but keeps its
   * payload.
   */
  public void removeNode( AttributeName attributeName) {
    if ( attributeName.getComponentCount() == 0) {
      m_tree.clear();
    } else {
      m_tree.removeNode( attributeName.getComponent(0), Util.removeFirstComponent( attributeName));
    }
    return;
  }

  public Object removePayload( AttributeName attributeName) {
    if ( attributeName.getComponentCount() == 0) {
      return m_tree.removePayload();
    } else {
      return m_tree.removePayload( attributeName.getComponent(0), Util.removeFirstComponent( attributeName));
    }
  }

  public Object getPayload( AttributeName attributeName) {
    if ( attributeName.getComponentCount() == 0) {
      return m_tree.getPayload();
    } else {
      return m_tree.getPayload( attributeName.getComponent(0), Util.removeFirstComponent( attributeName));
    }
  }
  
  /**
   * One branch of the tree; m_level is its depth, 0 at the root, and is used only for indentation
   * in toString.
   */
  private class AttributeSetNode extends HashMap {

    AttributeSetNode() {
      this(0);
    }
    
    AttributeSetNode( int level) {  // keys are the app attrs
      m_level = level;
      m_payLoad = null;
    }
    
    public String toString() {
      java.util.Iterator keys = keySet().iterator();
      // Prints P or NP to show whether this branch has a payload, then each key on its own line
      // indented two spaces per level, recursing into child branches; leaf values are not printed.
      String s = (m_payLoad == null) ? "NP " : "P ";
      String tabs = "";
      for ( int i = 0; i < m_level; ++i) {
        tabs += "  ";
      }
      while ( keys.hasNext()) {
        Object key = keys.next();
        s += "\n" + tabs + key;
        Object o = get( key);
        if ( o instanceof AttributeSetNode) {
          s += o.toString();
        }
      }
      return s;
    }
    
    void insertPayload( Object payload) {
      m_payLoad = payload;
    }
    
    Object removePayload() {
      Object oldPayload = m_payLoad;
      m_payLoad = null;
      return oldPayload;
    }

    Object getPayload() {
      return m_payLoad;
    }

    /**
     * When the last component is reached, a leaf entry is removed from the map entirely, while a
     * branch only loses its payload and keeps its children.
     */
    Object removePayload( Object key, AttributeName attributeName) {
      if ( ! correctType( key)) {
        throw new IllegalArgumentException();
      }
      Object attValObj = get( key);
      if ( attValObj == null) {
        return null;
      }
      if ( attributeName.getComponentCount() == 0) {
        if ( attValObj instanceof AttributeSetNode) {
          return ((AttributeSetNode)attValObj).removePayload();
        } else {
          Object o = ((Payload) remove( key)).getValue();
          return o;
        }
      } else {
        if ( ! (attValObj instanceof AttributeSetNode)) {
          throw new IllegalArgumentException();
        }
        return ((AttributeSetNode)attValObj).removePayload( attributeName.getComponent(0),
          Util.removeFirstComponent( attributeName));
      }
    }
    
    Object getPayload( Object key, AttributeName attributeName) {
      if ( ! correctType( key)) {
        throw new IllegalArgumentException();
      }
      Object attValObj = get( key);
      if ( attValObj == null) {
        return null;
      }
      if ( attributeName.getComponentCount() == 0) {
        if ( attValObj instanceof AttributeSetNode) {
          return ((AttributeSetNode) attValObj).getPayload();
        } else {
          return ((Payload) attValObj).getValue();  
        }
      } else {
        if ( ! (attValObj instanceof AttributeSetNode)) {
          throw new IllegalArgumentException(); // cannot traverse other nodes
        }
        return ((AttributeSetNode) attValObj).getPayload( attributeName.getComponent(0),
          Util.removeFirstComponent( attributeName));
      }
    }
    
    void removeNode( Object key, AttributeName attributeName) {
      if ( ! correctType( key)) {
        throw new IllegalArgumentException();
      }
      // When the name ends here the entry is removed, so the get below finds nothing and the
      // method returns; otherwise it descends into the child branch.
      if ( attributeName.getComponentCount() == 0) {
        remove( key);
      }
      Object attValObj = get( key);
      if ( attValObj == null) {
        return;
      }
      if ( ! (attValObj instanceof AttributeSetNode)) {
        throw new IllegalArgumentException();
      }
      ((AttributeSetNode)attValObj).removeNode( attributeName.getComponent(0), Util.removeFirstComponent( attributeName));
      return;
    }
    

    void insertPayload( Object key, AttributeName attributeName, Object payload) {
      if ( ! correctType( key)) {
        throw new IllegalArgumentException();
      }
      // A leaf payload is turned into a branch (keeping its value as the branch payload)
      // when a longer name is inserted below it.
      Object o = get( key);
      if ( attributeName.getComponentCount() == 0) {
        // A name that ends here replaces an existing leaf with a new Payload, but leaves an
        // existing branch in place and sets only its payload.
        if ( o == null || (! (o instanceof AttributeSetNode))) {
          put( key, new Payload( payload));
        } else {
          ((AttributeSetNode)o).insertPayload( payload);
        }
        return;
      }
      // A newly created branch takes its kind from the next key: an Integer gives a list node and
      // anything else a set node. An existing branch keeps its kind, so a next key of the other
      // type is rejected by its correctType.
      Object nextKey = attributeName.getComponent(0);
      if ( o == null) {
        if ( nextKey instanceof Integer) {
          o = new AttributeListNode( m_level+1);
          put( key, o);
        } else {
          o = new AttributeSetNode( m_level+1);
          put( key, o);
        }
      } else if ( o instanceof Payload) {
        // Example: inserting name [a] with x stores Payload(x) under a; a later insert of [a, b]
        // with y replaces it with a branch whose payload is x and whose child b holds Payload(y).
        AttributeSetNode newNode;
        if ( nextKey instanceof Integer) {
          newNode = new AttributeListNode( m_level+1);
        } else {
          newNode = new AttributeSetNode( m_level+1);
        }
        newNode.insertPayload( ((Payload)o).getValue());
        o = newNode;
        put( key, o);
      } 
      ((AttributeSetNode)o).insertPayload( nextKey, Util.removeFirstComponent( attributeName), payload);
      return;
    }
    
  
    /**
     * Set nodes accept only String keys and AttributeListNode overrides this; every keyed method
     * checks it before touching the map.
     */
    boolean correctType( Object key) {
      return key instanceof String;
    }
    
    private int m_level;
    private Object m_payLoad;
  }

  private final class AttributeListNode extends AttributeSetNode {
    AttributeListNode() {
      this(0);
    }
    
    AttributeListNode( int level) {
      super( level);
    }
    
    boolean correctType( Object key) { // used by AttributeSetNode methods to enforce correct key type
      return key instanceof Integer;
    }
  }
  
  /**
   * Wraps leaf values so they can be told apart from child branches stored in the same map.
   */
  private final class Payload {
  
    Payload( Object value) { m_value = value; }
    
    Object getValue() { return m_value; }
    
    Object m_value;
  }

  
  /**
   * The root branch; the no-argument constructor makes it a set node at level 0.
   */
  private AttributeSetNode m_tree;
}
