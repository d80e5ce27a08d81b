/*
 * Stores values in a tree keyed by the components of an AttributeName. Each level is a HashMap
 * from one component to either a Payload leaf or a nested node, and a nested node can also hold a
 * value of its own. Each public method passes the first component and the rest of the name from
 * Util.removeFirstComponent to the root node, which recurses one level per component until the
 * name is used up. An empty name acts on the root itself. Nodes keyed by String and list nodes
 * keyed by Integer reject keys of the other type with IllegalArgumentException.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.query.AttributeName;

import java.util.HashMap;
import java.util.Iterator;

public final class AttributeAssociationTree {
	
	/**
	 * Root node and the tree's only state, so a wrapper returned by getSubtree shares and edits
	 * the same nodes as the tree it came from.
	 */
	private AttributeSetNode m_tree;

	/**
	 * Counts only the root's direct entries, not every value in the tree.
	 */
	public int size(){
		return m_tree.size();
	}
	
	public AttributeAssociationTree(){
		m_tree = new AttributeSetNode();
	}
	
	public AttributeAssociationTree( AttributeSetNode node ){
		m_tree = node;		
	}
	
	/**
	 * Looks up one component at the root only, without the key type check the other methods apply.
	 * It returns null when absent, a tree sharing the nested node, or the bare value of a leaf.
	 */
	public Object getSubtree( Object name ){
		
		Object node = m_tree.get( name );
		
		if( node == null )
			return null;
		
		if( node instanceof AttributeSetNode )
			return new AttributeAssociationTree( (AttributeSetNode)node );
		
		if( node instanceof Payload )
			return((Payload)node).getValue();
		
		throw new IllegalArgumentException();
	}

	public void insertPayload( AttributeName attName, Object payLoad ){
		
		if( attName.getComponentCount() == 0 ){
			m_tree.insertPayload( payLoad );
			return;
		}
		
		m_tree.insertPayload( attName.getComponent( 0 ), 
				com.bradetec.mf.common.config.query.impl.Util.removeFirstComponent( attName ), 
				payLoad );
	}

	public void removeNode( AttributeName attName ){
		
		if( attName.getComponentCount() == 0 ){
			m_tree.clear();
			return;
		}
		
		m_tree.removeNode( attName.getComponent( 0 ), com.bradetec.mf.common.config.query.impl.Util.removeFirstComponent( attName ) );
	}
	
	public Object removePayload( AttributeName attName ){
		
		if( attName.getComponentCount() == 0 ){
			return m_tree.removePayload();
		}
		
		return m_tree.removePayload( attName.getComponent( 0), com.bradetec.mf.common.config.query.impl.Util.removeFirstComponent( attName ) );
	}

	public Object getPayload( AttributeName attName ){
		
		if( attName.getComponentCount() == 0 ){
			return m_tree.getPayload();
		}
		
		return m_tree.getPayload( attName.getComponent( 0), com.bradetec.mf.common.config.query.impl.Util.removeFirstComponent( attName ) );
	}

/****************************************************************************************
 * 
 * 		Internal classes representing the Tree 
 * 
 */
	private final class Payload {
		/**
		 * A leaf value with no children. Paths that go through it are refused, except on insert,
		 * where it is turned into a node that keeps this value.
		 */
		Object m_value;
		
		Payload( Object value ){
			m_value = value;
		}
		
		Object getValue(){
			return m_value;
		}
	}
	
	private final class AttributeListNode extends AttributeSetNode {
		
		AttributeListNode(){
			this( 0 );
		}
		
		AttributeListNode( int level ){
			super( level );
		}

		/**
		 * Makes this node accept only Integer keys, so list positions are numbered rather than
		 * named.
		 */
		boolean correctType( Object nameComponent ){
			return( nameComponent instanceof Integer );
		}
	}
	
	private class AttributeSetNode extends HashMap {
		
		/**
		 * Depth below the root, used only by toString for indenting.
		 */
		private int m_level;
		/**
		 * The value stored at this node's own path, kept apart from its child entries.
		 */
		private Object m_payLoad;
		
		AttributeSetNode(){
			this( 0 );
		}
		
		AttributeSetNode( int level ){
			m_level = level;
			m_payLoad = null;
		}
		
		/**
		 * Starts with P or NP to show whether this node has its own value. Each key then goes on a
		 * new line indented two spaces per level, recursing into nested nodes; leaf keys are shown
		 * without their values.
		 */
		public String toString(){

			Iterator iterator = keySet().iterator();
			String result = m_payLoad!=null ? "P " : "NP ";
			String spaces = "";
			
			for( int i=0; i < m_level; ++i )
				spaces = spaces+"  ";
			
			while( iterator.hasNext() ){
				Object attName = iterator.next();
				result = result+"\n"+spaces+attName;
				Object node = get( attName );
				if( node instanceof AttributeSetNode ){
					result = result+node.toString();
				}	
			}
			return result;
			
		}

		void insertPayload( Object payLoad ){
			m_payLoad = payLoad;
		}
		
		Object removePayload(){
			Object payLoad = m_payLoad;
			m_payLoad = null;
			return payLoad;
		}

		Object getPayload(){
			return m_payLoad;
		}
		
		Object removePayload( Object attName, AttributeName nameLowerLevels ){

			Object nextLevel = validateAndRetrieveAttribute(attName);
			if( nextLevel == null )
				return null;
				
			// Name used up: a nested node only loses its own value and keeps its children, while a
			// leaf entry is removed from the map entirely.
			if( nameLowerLevels.getComponentCount() == 0 ){
				if( nextLevel instanceof AttributeSetNode){
					return ((AttributeSetNode)nextLevel).removePayload();
				}
				return((Payload)remove( attName )).getValue();
									
			}

			// Going deeper through a leaf throws IllegalArgumentException instead of returning
			// null.
			checkIsAttributeSetNode(nextLevel);
				
			return ( (AttributeSetNode)nextLevel).
				removePayload( nameLowerLevels.getComponent( 0 ), com.bradetec.mf.common.config.query.impl.Util.removeFirstComponent( nameLowerLevels ) );			
		}

		Object getPayload( Object attName, AttributeName nameLowerLevels ){

			Object nextLevel = validateAndRetrieveAttribute(attName);
			if( nextLevel == null )
				return null;
				
			// For a nested node the result is its own payload, not anything from its children.
			if( nameLowerLevels.getComponentCount() == 0 ){
				if( nextLevel instanceof AttributeSetNode){
					return ((AttributeSetNode)nextLevel).getPayload();
				}
				return((Payload)nextLevel).getValue();
									
			}

			checkIsAttributeSetNode(nextLevel);
			
			
			return ( (AttributeSetNode)nextLevel).
				getPayload( nameLowerLevels.getComponent( 0 ), com.bradetec.mf.common.config.query.impl.Util.removeFirstComponent( nameLowerLevels ) );			
		}
		
		private void checkIsAttributeSetNode( Object nextLevel){
			if( ! ( nextLevel instanceof AttributeSetNode ) )
				throw new IllegalArgumentException();
		}
		
		void removeNode(  Object attName, AttributeName nameLowerLevels ){
			// The key type is checked first, so a wrongly typed component throws even when nothing
			// is stored under it.
			checkCorrectType( attName );
			
			if( nameLowerLevels.getComponentCount() == 0 ){
				remove( attName );
			}
		
			Object nextLevel = get( attName );
			if( nextLevel == null ){
				return;
			}

			if( ! ( nextLevel instanceof AttributeSetNode ) )
				throw new IllegalArgumentException();
			
			((AttributeSetNode)nextLevel).removeNode( nameLowerLevels.getComponent( 0 ), com.bradetec.mf.common.config.query.impl.Util.removeFirstComponent( nameLowerLevels ) );			
		}
							
		void insertPayload( Object attName, AttributeName nameLowerLevels, Object payLoad ){

			Object insertedBefore = validateAndRetrieveAttribute(attName);

			// If the entry is already a nested node, the value becomes that node's own payload so
			// its children survive; otherwise any existing leaf is overwritten.
			if( nameLowerLevels.getComponentCount() == 0 ){
				//put Payload in this node and exit
				
				if( insertedBefore != null && insertedBefore instanceof AttributeSetNode){
					((AttributeSetNode) insertedBefore).insertPayload( payLoad );
				}
				else {
					put( attName, new Payload( payLoad ) );
				}
					
				return;
			}

			Object nextComponent = nameLowerLevels.getComponent( 0 );
			
			if( insertedBefore == null ){
				// The child's kind follows the next component. For the name a, 0, b the root gets
				// a list node at level 1 under a, because 0 is an Integer, and that list node gets
				// a set node at level 2 under 0 to hold b.
				insertedBefore = nextComponent instanceof Integer? new AttributeListNode( m_level+1 ) : new AttributeSetNode( m_level+1 );
				put( attName, insertedBefore ); 
			}
			else if( insertedBefore instanceof Payload ){
				// A leaf in the way is promoted to a node that keeps the old value as its own
				// payload, so getPayload on the shorter name still finds it.
				AttributeSetNode replacement = nextComponent instanceof Integer? new AttributeListNode( m_level+1 ) : new AttributeSetNode( m_level+1 ); 
				replacement.insertPayload( ((Payload)insertedBefore).getValue() );
				put( attName, replacement );
				insertedBefore =  replacement;
			}				
			
			((AttributeSetNode)insertedBefore).insertPayload( nextComponent, com.bradetec.mf.common.config.query.impl.Util.removeFirstComponent( nameLowerLevels ), payLoad );
					
		}
		
		private Object validateAndRetrieveAttribute(Object attName){
			checkCorrectType( attName );
			Object insertedBefore = get( attName );		
			return insertedBefore;
		}
		
		private void checkCorrectType( Object attName ){
			if( !correctType( attName ) ){
				throw new IllegalArgumentException();
			}
		}
		
		/**
		 * Default rule for set nodes is String keys only; AttributeListNode overrides it.
		 */
		boolean correctType( Object nameComponent ){
			return( nameComponent instanceof String );
		}
			
	}
}
