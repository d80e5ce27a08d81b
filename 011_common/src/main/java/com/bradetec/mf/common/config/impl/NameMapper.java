/*
 * Keeps payloads in a tree of hash maps indexed by the components of hierarchical names,
 * lowercasing every component so that lookups ignore case. Interior names map to nested MapperNode
 * maps and the last component maps to the payload itself. getParent walks or creates the interior
 * path for set, get and removal, and refuses to pass through a component that already holds a
 * payload. Removal prunes ancestors left empty, rename is a removal followed by a set, and scan
 * flattens a subtree into name and payload pairs.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.INamedPayload;
import com.bradetec.mf.common.config.NameMapperPathException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Maps hierarchical entity names (case-insensitively) to payloads held in a tree of nodes.
 */

public final class NameMapper {

    /**
     * A console demonstration. After /a1 is renamed to /x1, removing /x1/b1/l1 leaves b1 holding
     * l2, and removing /x1/b1/l2 empties b1 so it is pruned. Removing /x1/b2/l3 then empties b2
     * and then x1, so the next scan of the root finds nothing.
     */
    public static void main( String[] args) throws Exception {
        NameMapper nameMapper = new NameMapper();
        EntityName name1 = new EntityName( "/a1/b1/l1");
        EntityName name2 = new EntityName( "/a1/b1/l2");
        EntityName name3 = new EntityName( "/a1/b2/l3");
        
        EntityName c1 = new EntityName( "/a1");
        EntityName c2 = new EntityName( "/x1");
        
        nameMapper.set( name1, "V1");
        nameMapper.set( name2, "V2");
        nameMapper.set( name3, "V3");
        
        System.out.println( nameMapper.get( name1));
        System.out.println( nameMapper.get( name2));
        System.out.println( nameMapper.get( name3));
        
        
        EntityName sn1 = new EntityName( "/a1/b1");
        
        NamedPayLoad[] namedPayloads = nameMapper.scan( sn1);
        
        for ( int i = 0; i < namedPayloads.length; ++i) {
            System.out.println( namedPayloads[ i]);
        }
        
        System.out.println();

        namedPayloads = nameMapper.rename( c1, c2);
        
        for ( int i = 0; i < namedPayloads.length; ++i) {
            System.out.println( namedPayloads[ i]);
        }
        
        System.out.println();
        EntityName removeName =  new EntityName( "/x1/b1/l1");
        namedPayloads = nameMapper.remove( removeName);
        System.out.println( "REMOVE: " + namedPayloads[ 0]);

        System.out.println();
        EntityName zeroer = new EntityName( "/");
        namedPayloads = nameMapper.scan( zeroer);
        
        for ( int i = 0; i < namedPayloads.length; ++i) {
            System.out.println( namedPayloads[ i]);
        }
        
        System.out.println();
        removeName =  new EntityName( "/x1/b1/l2");
        namedPayloads = nameMapper.remove( removeName);
        System.out.println( "REMOVE: " + namedPayloads[ 0]);
        
        System.out.println();
        zeroer = new EntityName( "/");
        namedPayloads = nameMapper.scan( zeroer);
        
        for ( int i = 0; i < namedPayloads.length; ++i) {
            System.out.println( namedPayloads[ i]);
        }
        
        System.out.println();
        removeName =  new EntityName( "/x1/b2/l3");
        namedPayloads = nameMapper.remove( removeName);
        System.out.println( "REMOVE: " + namedPayloads[ 0]);
        
        System.out.println();
        zeroer = new EntityName( "/");
        namedPayloads = nameMapper.scan( zeroer);
        
        for ( int i = 0; i < namedPayloads.length; ++i) {
            System.out.println( namedPayloads[ i]);
        }
        
        
        name1 = new EntityName( "/a1/b1/l1");
        name2 = new EntityName( "/a1/b1/l2");
        name3 = new EntityName( "/a2/b2/l3");
                
        nameMapper.set( name1, "V1");
        nameMapper.set( name2, "V2");
        nameMapper.set( name3, "V3");
        
        System.out.println( nameMapper.get( name1));
        System.out.println( nameMapper.get( name2));
        System.out.println( nameMapper.get( name3));
        
        System.out.println();
        zeroer = new EntityName( "/");
        namedPayloads = nameMapper.scan( zeroer);
        
        for ( int i = 0; i < namedPayloads.length; ++i) {
            System.out.println( namedPayloads[ i]);
        }

        System.out.println();
        
        EntityName oldName = new EntityName( "/a1/b1/l1");
        EntityName newName = new EntityName( "/a1/b1/x1");        
        namedPayloads = nameMapper.rename( oldName, newName);
        
        for ( int i = 0; i < namedPayloads.length; ++i) {
            System.out.println( "RENAMED: " + namedPayloads[ i]);
        }
        
        System.out.println();
        
        oldName = new EntityName( "/a1/b1");
        // /a1/b1 now holds l2 and x1, so both are returned, and a1 is pruned because it becomes
        // empty, leaving only /a2/b2/l3.
        namedPayloads = nameMapper.remove( oldName);
        
        for ( int i = 0; i < namedPayloads.length; ++i) {
            System.out.println( "REMOVED ITEM: " + namedPayloads[ i]);
        }

        System.out.println();
        
        zeroer = new EntityName( "/");
        namedPayloads = nameMapper.scan( zeroer);
        
        for ( int i = 0; i < namedPayloads.length; ++i) {
            System.out.println( "NAME: " + namedPayloads[ i].getName() + " PAYLOAD: " + namedPayloads[ i].getPayload());
        }

    }
    
	/**
	 * The root of the tree is never pruned, and get returns it for the root name, so a scan of the
	 * root walks every entry.
	 */
	MapperNode m_root = new MapperNode();

    public NameMapper() {
    }

    /**
     * Any missing interior nodes are created first; an existing value at the base name, whether a
     * leaf or a subtree, is replaced by the new payload.
     */
    public void set( EntityName name, Object payload) {
        MapperNode parentNode = getParent( name, true);
        parentNode.put( name.getBaseName().toLowerCase(), payload);
    }
    /**
     * Returns the MapperNode for an interior name, which scan relies on, and null when any part of
     * the path is missing. A component on the way that holds a payload still raises
     * NameMapperPathException from getParent.
     */
    public Object get( EntityName name) {
        if ( name.isRoot()) {
            return m_root;
        }
        Object o = null;
        MapperNode parentNode = getParent( name, false);
        if ( parentNode != null) {
            o = parentNode.get( name.getBaseName().toLowerCase());
        }
        return o;
    }
    
	/**
	 * Returns the first payload found along the path of the name, or null if there is none
	 * (or the name is the root).
	 * 
	 * @param name
	 * @return Object
	 */
	public Object getPrefix(EntityName name) {
		// Example: with V stored at /a1, both /a1 and /a1/b1/c give V. A name whose whole path is
		// interior nodes gives null, as does one that leaves the tree.
		Object nearest = null;
		Object iter;
		int size;

		if (name.isRoot()) {
			nearest = null;
		} else {
			iter = m_root;
			String[] nameComps = name.getNameComponents();
			size = nameComps.length;
			for (int i = 0; i < size; i++) {
				iter = ((MapperNode) iter).get(nameComps[i].toLowerCase());
				if (iter == null) {
					break;
				}
				if (!(iter instanceof MapperNode)) {
					nearest = iter;
					break;
				}
			}
		}
		return nearest;
	}

    /**
     * Scans before removing, so the result still holds the names and payloads of everything
     * dropped; a missing name yields an empty array.
     */
    public NamedPayLoad[] remove( EntityName name) {
    	NamedPayLoad[] removed = scan( name);
        removeInternal( name);
    	return removed;
    }
    
    /**
     * Returns the removed value, which is a payload or a whole subtree node. If that leaves the
     * parent empty, the parent name is removed in turn, so empty interior nodes are pruned upward
     * to the root, which is never removed.
     */
    private Object removeInternal( EntityName name) {
        MapperNode parentNode = getParent( name, false);
        if ( parentNode == null) {
            return null;
        }
        Object old = parentNode.remove( name.getBaseName().toLowerCase());
        // clean up the path in case we cleaned up the last item
        if ( parentNode.size() == 0) {  
            EntityName parentName = name.getParentEntity();
            if ( ! parentName.isRoot()) {
                removeInternal( parentName);
            }
        }
        return old;
    }
    /**
     * 
     * @param oldName
     * @param newName
     * @return returns NamedPayload that were under the rename component
     */
    public NamedPayLoad[] rename( EntityName oldName, EntityName newName) {
        // Moves the whole subtree or leaf; renaming into a path under a payload throws and puts
        // the old entry back.
        Object payLoad = removeInternal( oldName);
        // Null means nothing was stored under the old name, and nothing has changed.
        if ( payLoad == null) {
            return null;
        }
        // removeInternal may already have pruned the old parent path, so on failure set recreates
        // that path for the old name before the exception is rethrown.
        try {
            set( newName, payLoad);
        } catch ( NameMapperPathException e) {
            set( oldName, payLoad);
            throw e;
        }
        // The entries are read back with scan, so they are listed under the new name.
        return scan( newName);
    }
    
    /**
     * Returns all items including and below this path
     * 
     * @param name
     * @return The items and their names
     */
    public NamedPayLoad[] scan( EntityName name) {
        ArrayList items = new ArrayList();
        // A leaf name yields one entry for itself, while an interior or root name yields one entry
        // per leaf below it, in HashMap iteration order.
        scan( name, get( name), items);
        NamedPayLoad[] namedPayLoads = new NamedPayLoad[ items.size()];
        items.toArray( namedPayLoads);
        return namedPayLoads;
    }
    
    private void scan( EntityName currentName, Object o, ArrayList items) {
        if ( o == null) {
            return;
        }
        if ( ! ( o instanceof MapperNode)) {
            items.add( new NamedPayLoad( currentName, o));
        } else {
            MapperNode node = (MapperNode) o;
            Set keySet = node.keySet();
            Iterator iter = keySet.iterator();
            while ( iter.hasNext()) {
                String key = (String) iter.next();
                // Child names are built from the stored keys, so components below the scanned name
                // come back lowercased.
                scan( currentName.createChild( key), node.get( key), items);
            }
        }
    }
    
    /**
     * Walks the parent components from the root and returns the map that should hold the base
     * name; a missing component gives null with createPath false and is created with true.
     * Example: with V at /a1, setting /a1/b1/l1 fails at the first component with path /a1 and
     * value V.
     */
    private MapperNode getParent( EntityName name, boolean createPath) {
        String[] nameComps = name.getParentComponents();
        String path = "";
        MapperNode parentNode = m_root;
        for ( int i = 0; i < nameComps.length; ++i) {
            Object o = parentNode.get( nameComps[ i].toLowerCase());
            // The path keeps the caller's original case and is used only in the exception message.
            path += "/" + nameComps[ i];
            MapperNode nextNode;
            if ( o != null && ! ( o instanceof MapperNode)) {
                throw new NameMapperPathException( name + " is illegal", path, o);
            } 
            nextNode = (MapperNode) o;
            if ( nextNode == null) {
                if ( createPath) {
                    nextNode = new MapperNode();
                    parentNode.put( nameComps[ i].toLowerCase(), nextNode);
                } else {
                    return null;
                }
            }
            parentNode = nextNode;
        }
        return parentNode;
    }
    
    
    /**
     * Values are either further MapperNode maps or stored payloads; the keys are lowercased name
     * components.
     */
    private final class MapperNode extends HashMap {}
    
    public final class NamedPayLoad implements INamedPayload {
        NamedPayLoad( EntityName name, Object payLoad) {
            m_name = name;
            m_payload = payLoad;
        }
        
        public String toString() {
            return m_name + " " + m_payload;
        }
        
        /**
         * Returns the name's string form from EntityName.getName, not the EntityName itself.
         */
        public String getName() {
        	return m_name.getName();
        }
        
        public Object getPayload() {
        	return m_payload;
        }
        
        EntityName m_name;
        Object m_payload;
    }
}
