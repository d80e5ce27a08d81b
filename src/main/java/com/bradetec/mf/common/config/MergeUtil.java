/*
 * Applies edits made to a copy of a configuration element back onto the original element.
 * mergeModifications first runs mergeAddAndSet, which walks the modified attribute set, adds
 * missing attributes, recurses into nested sets whose types match, rebuilds sets or lists whose
 * type or contents differ, overwrites plain values, and then removes names the modified set
 * flagged as deleted. Unless sparse mode is on, deleteDeletedElements then removes attributes of
 * the original absent from the modified copy, recursing into nested sets. New sets and lists are
 * built by copying type definitions first, then contents recursively; isEqual and equalHelper
 * compare sets and lists structurally.
 */
package com.bradetec.mf.common.config;

import com.bradetec.mf.common.config.impl.Util;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
* This class should be used if you are modifying a clone of an existing
* config, and then need to apply those modifications back to the
* original config.
* <p>
* <UL>
* <LI>mergeModifications
* </UL>
*/
public class MergeUtil 
{	
	/**
	 * Every member is static; an instance carries no state.
	 */
	public MergeUtil(){
		
	}
		
	/**
	* Merges the modified element into the original element, deleting attributes
	* that are missing from the modified element.
	*/
	public static void mergeModifications (IDirElement originalElement , IDirElement modifiedElement) throws ReadOnlyException, AttributeSetTypeException, ConfigException{
		// Non-sparse, so attributes absent from the modified element are removed from the
		// original.
		mergeModifications (originalElement, modifiedElement, false);
	}

	/**
	* Merges the modified element into the original element; in sparse mode
	* attributes missing from the modified element are kept.
	*/
	public static void mergeModifications (IDirElement originalElement , IDirElement modifiedElement, boolean sparseMode) throws ReadOnlyException, AttributeSetTypeException, ConfigException{
			
		IAttributeSet modifiedElements = modifiedElement.getAttributes();
		IAttributeSet originalElements = originalElement.getAttributes();
		
		// do additions and recursive sets
		mergeAddAndSet(originalElements, modifiedElements);

		// Deletion runs after the merge, so every name the modified set holds is already in the
		// original and is kept; only names it lacks are removed, and sparse mode skips this step.
		if( !sparseMode )
		{
			// do deletions
			deleteDeletedElements(originalElements, modifiedElements);
		}
		
	}
	
	
	private static void deleteDeletedElements(IAttributeSet original, IAttributeSet modified) throws ReadOnlyException, AttributeSetTypeException, ConfigException{
		
		HashMap map = original.getAttributes();
		
		// get each name-value pair
		Set keys = map.keySet();
		Iterator iter = keys.iterator();
		
		while (iter.hasNext()){
			String key = (String)iter.next();
			
			Object modifiedValue = null;
			Object originalValue = null;
			
			
			// The system attributes entry is never removed here, even when the modified copy lacks
			// it.
			if (key.equals("_MF_SYSTEM_ATTRIBUTES")){
				continue;
			}
			
			modifiedValue = modified.getAttribute(key);
			originalValue = original.getAttribute(key);
			
			if( modifiedValue == null )
			{
				original.deleteAttribute(key);
			}
			else
			{
				// Only nested sets are walked, because differing lists were already replaced whole
				// by mergeAddAndSet; the cast of the original value holds after that pass, which
				// rebuilt any non-set value under a key whose modified value is a set.
				if( modifiedValue instanceof IAttributeSet )
				{
					deleteDeletedElements((IAttributeSet)originalValue, (IAttributeSet)modifiedValue);
				}
			}
		}
	}
	
	public static void mergeAddAndSet(IAttributeSet original, IAttributeSet modified) throws ReadOnlyException, AttributeSetTypeException, ConfigException{
		
		// For each key of the modified set, the attribute is added to the original when absent, or
		// reconciled by kind when present.
		HashMap map = modified.getAttributes();
		
		
		// get each name-value pair
		Set keys = map.keySet();
		Iterator iter = keys.iterator();
		
		while (iter.hasNext()){
			String key = (String)iter.next();
			
			Object modifiedValue = null;
			Object originalValue = null;
			
			modifiedValue = map.get(key);
			originalValue = original.getAttribute(key);
			
			
			// if no element with that name, then must be an addition
			if ( originalValue == null ) 
			{

					
				if (modifiedValue instanceof IAttributeSet){
					IAttributeSet mset = (IAttributeSet)modifiedValue;
					
					// The new set's type is looked up by name among the original set's types; its
					// type definitions and contents are then copied from the modified set.
					IAttributeSet nset = createNewSet(key, original, mset, original.getAttributeSetType(mset.getTypeName()));
	
					// insert new set elements
					setAttributeSet(nset, mset);
				}
				else if (modifiedValue instanceof IAttributeList){
					
					IAttributeList mlist = (IAttributeList)modifiedValue;
					
					IAttributeList nlist = createNewList(key, original, mlist);
					
					// insert new list elements
					setAttributeList(nlist, mlist);
				}
				else{
					original.setObjectAttribute(key, modifiedValue);
				}
			}	
			else {
				if (modifiedValue instanceof IAttributeSet){
					
					
					// Matching types allow an in-place recursive merge that keeps the original set
					// object; otherwise it is deleted and rebuilt from the modified set.
					if (originalValue instanceof IAttributeSet){
						
						// if they are the same size set type, then just recurse down, otherwise
						// delete original and insert modified
						if ( ((ITypeCollection)originalValue).typesEqual((ITypeCollection)modifiedValue)){
					
							// recurse
							mergeAddAndSet((IAttributeSet)originalValue, (IAttributeSet)modifiedValue);
						}
						else{
							original.deleteAttribute(key);
							
							IAttributeSet mset = (IAttributeSet)modifiedValue;
							
							IAttributeSet nset = createNewSet(key, original, mset, original.getAttributeSetType(mset.getTypeName()));
			
							// insert new set elements
							setAttributeSet(nset, mset);
							
						}
						
					}
					else{
						// different types
						original.deleteAttribute(key);
						
						IAttributeSet mset = (IAttributeSet)modifiedValue;
						
						IAttributeSet nset = createNewSet(key, original, mset, original.getAttributeSetType(mset.getTypeName()));
		
						// insert new set elements
						setAttributeSet(nset, mset);
					}
				}
				else if( modifiedValue instanceof IAttributeList )
				{
					if( originalValue instanceof IAttributeList )
					{
						// Equal lists are left alone; any difference in types, length or an item
						// replaces the whole list, e.g. [1,2] against [1,2,3] is rebuilt with
						// three items.
						if( !isEqual((IAttributeList)modifiedValue, (IAttributeList)originalValue) )
						{
							original.deleteAttribute(key);
							IAttributeList ml = (IAttributeList)modifiedValue;
							IAttributeList ol = createNewList( key, original, ml );
							setAttributeList(ol, ml);
						}
					}
					else
					{
						// different types
						original.deleteAttribute(key);

						IAttributeList mlist = (IAttributeList)modifiedValue;

						IAttributeList nlist = createNewList(key, original, mlist);

						// insert new list elements
						setAttributeList(nlist, mlist);
					}
				}
				else // Regular types
				{
					// Plain values are overwritten whether or not they changed.
					original.setObjectAttribute(key, modifiedValue);
				}
			}
		}
		
		// Removes the names the modified set flagged as deleted; this runs at every nesting level
		// and in sparse mode too, since it is part of this pass.
		String[] markedForDeletion = modified.mergeUtilHint_getAttributesMarkedDeleted();
		
		
		for( int i = 0; i < markedForDeletion.length; i++ )
		{
			original.deleteAttribute(markedForDeletion[i]);				
		}		
	}
	
	private static boolean isEqual(IAttributeList original, IAttributeList modified)
	{
		// Lists are equal only when their types match, their lengths match, and each pair of items
		// at the same index is equal by equalHelper.
		if( !original.typesEqual(modified) )
			return false;
		
		ArrayList originalList = original.getItems();
		ArrayList modifiedList = modified.getItems();
		int originalSize = originalList.size();
		
		
		if( originalSize != modifiedList.size() )
		{
			return false;
		}
		
		for( int count = 0; count < originalSize; count++ )
		{
			Object originalValue = originalList.get(count);
			Object modifiedValue = modifiedList.get(count);

			if( !equalHelper(originalValue, modifiedValue) )
			{
				return false;
			}
		}
		
		return true;
	}
	
	public static boolean isEqual(IAttributeSet original, IAttributeSet modified)
	{
		// Besides matching types and type names (both null or equal), only keys of the modified
		// set are checked, each needing an equal value in the original; extra original keys go
		// unseen, so original {a=1, b=2} and modified {a=1} compare equal.
		if( !original.typesEqual(modified) )
			return false;
		
		
		
		
		String originalTypeName = original.getTypeName();
		
		String modifiedTypeName = modified.getTypeName();
		
		if( originalTypeName == null )
		{
			if( modifiedTypeName != null )
				return false;
		}
		else
		{
			if( modifiedTypeName == null )
			{
				if( originalTypeName != null )
					return false;
			}
			else
			{
				if( !originalTypeName.equals(modifiedTypeName) )
				{
					return false;
				}
			}
		}
		
		// see if the modified element is in the original,
		// if not and there are modifications then it is not equal
		
		HashMap map = modified.getAttributes();
		
		
		// get each name-value pair
		Set keys = map.keySet();
		Iterator iter = keys.iterator();
		
		while( iter.hasNext() )
		{
			String key = (String)iter.next();
			
			Object modifiedValue = map.get(key);
			Object originalValue = original.getAttribute(key);
			
			if( originalValue == null )
			{
				return false;
			}
			else
			{
				if( !equalHelper(originalValue, modifiedValue) )
					return false;
			}
		}
		
		return true;
	}
	
	private static boolean equalHelper(Object originalValue, Object modifiedValue)
	{
		// A set matches only a set and a list only a list, both compared recursively; any other
		// pair of values is decided by Util.atomicAndEqual.
		if( modifiedValue instanceof IAttributeSet )
		{
			if( originalValue instanceof IAttributeSet )
			{
				return isEqual((IAttributeSet)originalValue, (IAttributeSet)modifiedValue); 
			}
			
			return false;
		}
		else
		{
			if( modifiedValue instanceof IAttributeList )
			{
				if( originalValue instanceof IAttributeList )
				{
					return isEqual((IAttributeList)modifiedValue, (IAttributeList)originalValue);
				}
				
				return false;
			}
			else
			{
				if( !Util.atomicAndEqual( originalValue , modifiedValue ) )
				{
					return false;
				}
			}
		}
		
		return true;
	}
	
	
	private static void setAttributeSet(IAttributeSet newSet, IAttributeSet modifiedSet) throws ReadOnlyException, AttributeSetTypeException, ConfigException{
		
		// Copies every attribute of the modified set into the freshly created newSet, creating
		// each nested set or list before filling it.
		HashMap map = modifiedSet.getAttributes();
		
		// get each name-value pair
		Set keys = map.keySet();
		Iterator iter = keys.iterator();
		
		while (iter.hasNext()){
			
			String key = (String)iter.next();
			
			Object value = modifiedSet.getAttribute(key);
			
			if (value instanceof IAttributeSet){
				IAttributeSet mset = (IAttributeSet)value;
				
				// The child's type is resolved in newSet, which received the modified set's type
				// definitions when createNewSet made it.
				IAttributeSet nset = createNewSet(key, newSet, (IAttributeSet)value, newSet.getAttributeSetType(mset.getTypeName()));

				setAttributeSet(nset, mset);
				
			}
			else if (value instanceof IAttributeList){
				
				IAttributeList mlist = (IAttributeList)value;
				
				IAttributeList nlist = createNewList(key, newSet, mlist);
				
				// set list elements
				setAttributeList(nlist, mlist);
			}
			else{
				newSet.setObjectAttribute(key, value);
			}
			
		}	
	}
	
	
	private static void setAttributeList(IAttributeList newList, IAttributeList modifiedList) throws ReadOnlyException, AttributeSetTypeException, ConfigException{
		
		// Items are appended in the modified list's order, so positions line up with those isEqual
		// compares.
		ArrayList list = modifiedList.getItems();
		int size = list.size();
   		
		
		for (int count =0; count < list.size(); count++){
			
			Object value = list.get(count);
			
			if (value instanceof IAttributeSet){
				IAttributeSet mset = (IAttributeSet)value;
				
				// The item's type is resolved from newList, which must already define it under the
				// same name.
				IAttributeSet nset = createNewSet(newList, mset, newList.getAttributeSetType(mset.getTypeName()));
				
				setAttributeSet(nset, mset);
				
			}
			else if (value instanceof IAttributeList){
				
				IAttributeList mlist = (IAttributeList)value;
				
				IAttributeList nlist = createNewList(newList, mlist);
				
				// insert new list elements
				setAttributeList(nlist, mlist);
			}
			else{
				newList.addObjectItem(value);
			}
			
		}
		
	}
	
	private static IAttributeList createNewList(String key, IAttributeSet newSet, IAttributeList mlist) throws ReadOnlyException, AttributeSetTypeException, ConfigException{
		
		// Creates an empty list under key; setAttributeList fills it afterwards.
		IAttributeList nlist = newSet.createAttributeList(key);
		
		return nlist;
	}

	private static IAttributeList createNewList(IAttributeList newList, IAttributeList mlist) throws ReadOnlyException, AttributeSetTypeException, ConfigException{
		
		// Appends an empty nested list as the next item of newList.
		IAttributeList nlist = newList.addNewAttributeListItem();
		
		return nlist;
	}

	
	private static IAttributeSet createNewSet(String key, IAttributeSet newSet, IAttributeSet mset, IAttributeSetType type) throws ReadOnlyException, AttributeSetTypeException, ConfigException{
		
		IAttributeSet nset = null;

		// The set is created with the resolved type first, then receives mset's type definitions,
		// which the nested sets created later are resolved against.
		nset = newSet.createAttributeSet(key, type);
		
		createNewSetType(nset, mset);
		
		return nset;
	}
	
	
	private static IAttributeSet createNewSet(IAttributeList newList, IAttributeSet mset, IAttributeSetType type) throws ReadOnlyException, AttributeSetTypeException, ConfigException{
		
		IAttributeSet nset = null;
		
		// Same as the keyed version, but the new set is appended as the next list item.
		nset = newList.addNewAttributeSetItem(type);
		
		createNewSetType(nset, mset);
		
		return nset;
	}
	
	private static void createNewSetType(ITypeCollection newCollection, ITypeCollection modifiedCollection) throws ReadOnlyException, AttributeSetTypeException, ConfigException{
	

		// get type names
		String[] typeNames = modifiedCollection.getAllTypeNames();
		
		for (int count = typeNames.length -1; count >= 0; count--){
			IAttributeSetType nType = newCollection.createAttributeSetType(typeNames[count]);
			IAttributeSetType mType = modifiedCollection.getAttributeSetType(typeNames[count]);
			
			String[] typeTypeNames = mType.getAttributeNames();
			for ( int ttnCount=typeTypeNames.length-1; ttnCount >=0 ; ttnCount--){
				
				nType.addAttributeName(typeTypeNames[ttnCount]);
			}
			
			
		}
	}
}
