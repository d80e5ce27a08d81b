/*
 * Stores arbitrary payloads in a tree addressed by slash-separated EntityName paths, with every
 * path component lower-cased so lookups ignore case. Interior levels are private MapperNode maps
 * and any other object is a leaf, so a name holds either a payload or a subtree but never both.
 * Every lookup walks down from m_root through getParent, which creates missing levels only for set
 * and throws NameMapperPathException when a leaf sits where a level is needed. remove and rename
 * prune levels they leave empty, and scan flattens a subtree into NamedPayLoad pairs. No method
 * here takes a lock.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.INamedPayload;
import com.bradetec.mf.common.config.NameMapperPathException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class NameMapper 
{
    /**
     * Top level of the tree. Pruning in removeInternal stops before it, so it is never removed,
     * and get returns it for the root name.
     */
    MapperNode m_root = new MapperNode();
    
    public void set(EntityName name, Object o)
    {
        // put overwrites whatever is stored under the base name, including a whole subtree, so
        // setting /a1 to a leaf drops every entry under /a1.
        String baseName = name.getBaseName().toLowerCase();
        // Creates missing levels: in an empty mapper, set on /a1/b1/l1 adds levels a1 and b1. It
        // throws if a1 or b1 already holds a leaf.
        MapperNode parent = this.getParent( name, true );

        parent.put( baseName, o );
    }
    
    public Object get(EntityName name)
    {
        // The root has no parent, so the root level itself is returned, which lets scan walk the
        // whole tree from it.
        if( name.isRoot() )
            return m_root;

       	String baseName = name.getBaseName().toLowerCase();
        // No levels are added here. A missing level yields null, but a leaf on the path still
        // throws.
        MapperNode parent = this.getParent( name, false );
        
        if( parent != null )
            return parent.get( baseName );
            
        return null;
    }

    public Object getPrefix(EntityName name)
    {
        // if the name == "/" then root is passed in so return null        
        if( name.isRoot() )
            return null;
            
        // Held as Object because a step can yield a leaf. The cast below only ever runs on levels,
        // since the loop returns as soon as a leaf appears, giving the payload at the name or at
        // its nearest stored ancestor. With a leaf at /a1/b1, both /a1/b1 and /a1/b1/c return that
        // leaf.
        Object parent = m_root;
       
        // the whole path, including the base name
        String[] pathNames = name.getNameComponents();
        
        for( int pathNdex = 0; pathNdex < pathNames.length; pathNdex++ )
        {      	 
        	String baseName = pathNames[pathNdex].toLowerCase();
            parent = ((MapperNode) parent).get( baseName );
            
            // invalid or complete path request, return null
            if( parent == null )
            	return null;

            // the first leaf found along the path is the prefix's payload
            if( !(parent instanceof MapperNode) )
                return parent;
        }

        // Reached when every component names a level, as for /a1 in the example above, so the name
        // is a subtree and has no payload.
        return null;
    }
    
    public NamedPayLoad[] remove(EntityName name)
    {
    	// The payloads are collected before removal, because once removeInternal detaches the
    	// subtree scan would find nothing. When nothing is stored under the name, the result is an
    	// empty array.
    	NamedPayLoad[] removedItems = this.scan(name);
    	
    	removeInternal(name);
    	
    	return removedItems;
    }
    
    private Object removeInternal(EntityName name) {
    	
    	// A missing parent means there is nothing to remove. A leaf on the path throws
    	// NameMapperPathException out of this method.
    	MapperNode parent = getParent( name, false );
        
        if( parent == null )
        {
           return null;
        }
        
        String baseName = name.getBaseName().toLowerCase();
        
        Object removedObject = parent.remove( baseName );
        
        // Prunes upward: if this left the level empty, that level is removed from its own parent,
        // recursing until a level is non-empty. In main, removing /x1/b1/l1 and then /x1/b1/l2
        // empties b1 and drops it. Removing /x1/b2/l3 then empties b2 and then x1.
        if(parent.size() == 0) {
        	
        	EntityName parentName = name.getParentEntity();
        	
        	// The root is never pruned, so a mapper emptied by removals keeps its root level.
        	if(!parentName.isRoot()) {
        		removeInternal(parentName);
        	}        	
        }
        
        return removedObject;
    }
    
    
    public NamedPayLoad[] rename(EntityName oldName, EntityName newName) {
    	
    	// The detached object is a leaf or a whole level, so a renamed level carries all its
    	// children along. The method returns null when nothing is stored at oldName.
    	Object objectToRename = removeInternal(oldName);
    	
    	if(objectToRename == null)
    		return null;
    	
    	// If a leaf blocks the new path, the object is put back under oldName, where set recreates
    	// any levels pruned above, and the exception propagates.
    	try {
    		this.set(newName, objectToRename);
    	} catch(NameMapperPathException e) {
    		this.set(oldName, objectToRename);
    		throw e;
    	}
    	
    	// Reports the moved payloads under their new names. For example, renaming /a1 to /x1 with
    	// a leaf at /a1/b1/l1 yields /x1/b1/l1.
    	return this.scan(newName);
    }
    
    
    public NamedPayLoad[] scan(EntityName name)
    {    	
    	// Collects every leaf at or under the name. A leaf at the name itself yields a single
    	// entry, and nothing stored there yields an empty array.
    	ArrayList items = new ArrayList();
    	
    	scan(name, get(name), items);
    	
    	NamedPayLoad[] nPayLoad = new NamedPayLoad [items.size()];
    	
    	items.toArray(nPayLoad);
    	
        return nPayLoad;
    }
    
    /**
     * Depth-first walk in HashMap iteration order, which is not fixed. Child names are built from
     * stored keys, so components below the starting name come back lower-cased even if they were
     * set in mixed case.
     */
    private void scan(EntityName name, Object nodeToScan, ArrayList sprayArray)
    {
    	if(nodeToScan == null)
    		return;
    	
    	if(!(nodeToScan instanceof MapperNode)) {
    		sprayArray.add(new NamedPayLoad(name, nodeToScan));
    		return;
    	}
    	
    	MapperNode sprayNode = (MapperNode) nodeToScan;
    	
    	Iterator it = sprayNode.keySet().iterator();
    	
    	while(it.hasNext()) {
    		
    		String theKey = (String) it.next();
    		
    		Object theData = sprayNode.get(theKey);
    		
    		scan(name.createChild(theKey), theData, sprayArray);    	
    	}    	
    }
    
    
    
   // gets the parent of this name. if create is true, then create any 
   // unrealized parents. if create is false, only returns the parent 
   // if it exists, null if it does not, and NameMapperPathException
   // if the path was blocked by a leaf node. 
    private MapperNode getParent(EntityName name, boolean create )
    {
		MapperNode parent  = m_root;        
        
		// this needs to be the whole path minus the base name
		String[] pathNames = name.getParentComponents();
		
		// Built with the original case for the exception message, showing the path up to and
		// including the blocking leaf.
		String path = "";
        
        for( int pathNdex = 0; pathNdex < pathNames.length; pathNdex++ )
        {            
        	String baseName = pathNames[pathNdex].toLowerCase();

        	Object e = parent.get( baseName );
            
            path = path + "/" + pathNames[pathNdex];
            
            // check to see if there is a leaf in the way of the path
            if( e != null && !( e instanceof MapperNode ) )
                throw new NameMapperPathException( name + " is illegal", path, e );

            // The cast cannot fail, because any non-level was rejected just above and null casts
            // without error.
            MapperNode child = (MapperNode) e;
            
            if( child == null )
            {
                if( !create )
                    return null;

                child = new MapperNode();
                
                // Each new level is attached before descending, so deeper components hang from the
                // live tree.
                parent.put( baseName, child );
            }
    
            parent = child;
        }

        return parent;
    }

    /**
     * Demonstration that prints the results of set, get, scan, rename and remove on a small tree.
     * Each remove result is read at index 0, so every removed path must hold a leaf at that point.
     */
    public static void main(String[] args) throws Exception
    {
        NameMapper mapper = new NameMapper();
        	
        EntityName n1 = new EntityName( "/a1/b1/l1" );
        EntityName n2 = new EntityName( "/a1/b1/l2" );
        EntityName n3 = new EntityName( "/a1/b2/l3" );
        
        EntityName n4 = new EntityName( "/a1" );
        EntityName n5 = new EntityName( "/x1" );
        
        mapper.set( n1, "V1" );
        mapper.set( n2, "V2" );
        mapper.set( n3, "V3" );
        
        System.out.println( mapper.get( n1 ) );
        System.out.println( mapper.get( n2 ) );
        System.out.println( mapper.get( n3 ) );
        
        NamedPayLoad[] array = mapper.scan( new EntityName( "/a1/b1" ) );
        
        for(int i = 0; i < array.length ; i++)
        	System.out.println(array[i]);
        
        System.out.println();
        
        // Moves the whole /a1 subtree to /x1, so the removes that follow address the leaves under
        // /x1.
        array = mapper.rename(n4, n5);
        
        for(int i = 0; i < array.length ; i++)
        	System.out.println(array[i]);

        System.out.println();
        
        array = mapper.remove( new EntityName( "/x1/b1/l1" ) );
        
        System.out.println("REMOVE: " + array[0]);
        
        System.out.println();
        
        array = mapper.scan( new EntityName( "/" ) );
        
        for(int i = 0; i < array.length ; i++)
        	System.out.println(array[i]);
        
        System.out.println();
        
        array = mapper.remove( new EntityName( "/x1/b1/l2" ) );
        
        System.out.println("REMOVE: " + array[0]);
        
        System.out.println();
        
        array = mapper.scan( new EntityName( "/" ) );
        
        for(int i = 0; i < array.length ; i++)
        	System.out.println(array[i]);
        
        System.out.println();
        
        array = mapper.remove( new EntityName( "/x1/b2/l3" ) );
        
        System.out.println("REMOVE: " + array[0]);
        
        System.out.println();
        
        array = mapper.scan( new EntityName( "/" ) );
        
        for(int i = 0; i < array.length ; i++)
        	System.out.println(array[i]);
        
        System.out.println();
        
        EntityName n6 = new EntityName( "/a1/b1/l1" );
        EntityName n7 = new EntityName( "/a1/b1/l2" );
        EntityName n8 = new EntityName( "/a2/b2/l3" );
        mapper.set( n6, "V1" );
        mapper.set( n7, "V2" );
        mapper.set( n8, "V3" );

        System.out.println( mapper.get( n6 ) );
        System.out.println( mapper.get( n7 ) );
        System.out.println( mapper.get( n8 ) );
        System.out.println();

        NamedPayLoad array2[] = mapper.scan( new EntityName("/") );
        
        for(int ndex = 0; ndex < array2.length; ndex++)
            System.out.println(array2[ndex]);
        System.out.println();

        NamedPayLoad array3[] = mapper.rename(new EntityName("/a1/b1/l1"), new EntityName("/a1/b1/x1"));
        
        for(int ndex = 0; ndex < array3.length; ndex++)
            System.out.println("RENAMED: " + array3[ndex]);
        System.out.println();

        // Removing a level removes every leaf beneath it. It also prunes /a1, whose only child was
        // b1.
        NamedPayLoad array4[] = mapper.remove(new EntityName("/a1/b1"));
        
        for(int ndex = 0; ndex < array4.length; ndex++)
            System.out.println("REMOVED ITEM: " + array4[ndex]);
        System.out.println();
        
        NamedPayLoad array5[] = mapper.scan(new EntityName("/"));
        
        for(int ndex = 0; ndex < array5.length; ndex++)
            System.out.println("NAME: " + array5[ndex].getName() + " PAYLOAD: " + array5[ndex].getPayload());
        
    }
    
    /**
     * Inner, non-static class, so each instance keeps a reference to the mapper that created it.
     * Only code in this package can construct one.
     */
    public final class NamedPayLoad implements INamedPayload
    {
    	EntityName m_name = null;
    	Object m_payload = null;

    	NamedPayLoad(EntityName name, Object payload)
    	{
    		m_name = name;
    		m_payload = payload;
    	}

    	public String toString()
    	{
    		return "" + m_name + " " + m_payload;
    	}
        
        // implementation of INamedPayload
        public String getName()
        {
            return m_name.getName();
        }
        
        public Object getPayload()
        {
            return m_payload;
        }
    	
    }
    
    /**
     * A private subclass that no caller can store as a payload. This lets instanceof MapperNode
     * tell levels from payloads, even when a payload is itself a map. Its keys are lower-cased
     * components.
     */
    private static final class MapperNode extends HashMap {}
}
