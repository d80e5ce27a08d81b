package com.bradetec.mx.config.util;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.BooleanExpression;
import com.bradetec.mf.common.config.query.EqualExpression;
import com.bradetec.mf.common.config.query.FromFolder;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.config.query.Where;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigServiceRuntimeException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigBeanFile;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigPrototype;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.impl.Util;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.MBeanException;
import javax.management.ReflectionException;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.management.RuntimeOperationsException;

public class ConfigHelper
{
	/**
	 * Name constants for the system management area and its root folder.
	 */
	public static final String MA_SYSTEM    = "SYSTEM";
	public static final String FOLDER_SYSTEM    = "/System";

	/**
	 * Creates a new ConfigBean with a give name and type
	 * 
	 * @param server
	 * @param name
	 * @param type
	 */
	public static IConfigBean createBean(
			IConfigServer server, 
			String name, 
			String type, 
			String configVersion,
			String productVersion) throws ConfigServiceException
	{
		return createBean(server, name, type, configVersion, productVersion, false);
	}
	
	/**
	 * Creates a new ConfigBean with a give name and type
	 * 
	 * @param server
	 * @param name
	 * @param type
	 * @param isPrototype
	 */
	public static IConfigBean createBean(
			IConfigServer server, 
			String name, 
			String type, 
			String configVersion,
			String productVersion,
			boolean isPrototype) throws ConfigServiceException
	{
		// The meta-attributes set below replace whatever the server assigned, recording type,
		// versions and, for prototypes, the template marker.
		IConfigBean rval = server.createConfigBean(name, type, configVersion, isPrototype);
		HashMap attrs = new HashMap();
		attrs.put("TYPE", type);
		attrs.put("PRODUCT_VERSION", productVersion);
		attrs.put("CONFIG_VERSION", configVersion);
		if (isPrototype)
		{
			attrs.put("TEMPLATE_TYPE", "prototype");
		}
		rval.setMetaAttributes(attrs);
		return rval;
	}
	
	/**
	 * Creates a new ConfigBean Prototype with a give name and set meta-atribute accordingly
	 * 
	 * @param orig
	 * @param newName
	 */
	public static IConfigBean createPrototypeBean(IConfigBean orig, String newName)
	 throws ConfigServiceException
	{
		IConfigBean newProtoBean = (IConfigBean )orig.createPrototype(newName);
		// The original's meta map is changed in place before copying; the copy is then given to
		// the new prototype.
		Map newMetas = orig.getMetaAttributes();
		newMetas.put("TEMPLATE_TYPE", "prototype");
		newProtoBean.setMetaAttributes(Util.mapToHashMap(newMetas));
		return newProtoBean;
	}
	
	/**
	 * Creates a new ConfigBean Instance with a give name and set meta-atribute accordingly 
	 * 
	 * @param protoBeans
	 * @param newName
	 * 
	 */
	public static IConfigBean createInstanceBean(IConfigPrototype protoBeans, String newName)
	 throws ConfigServiceException
	{
		IConfigBean newInstance = (IConfigBean )protoBeans.newInstance(newName);
		// Instances inherit the prototype's meta-attributes with TEMPLATE_TYPE switched to
		// instance.
		Map newMetas = ((IConfigBean )protoBeans).getMetaAttributes();
		newMetas.put("TEMPLATE_TYPE", "instance");
		newInstance.setMetaAttributes(Util.mapToHashMap(newMetas));
		return newInstance;
	}
	
	public static IConfigBean copyBean(IConfigBean original, String newName) throws ConfigServiceException
	{
		IConfigBean cb = null;
		
		if (original.isPrototypeInstance())
		{
			// Prototype instances are cloned through the prototype path so the copy stays linked
			// to the same prototype; plain beans are cloned and renamed.
			cb = (IConfigBean )original.clonePrototypeInstance(newName);
		}
		else
		{
			cb = (IConfigBean)original.clone();
			cb.setName(newName);
		}
		
		// set supported metadata
		cb.setMetaAttributes(Util.mapToHashMap(original.getMetaAttributes()));
		
		return cb;
	}
	
	/**
	 * Build a path from given base path an suffix
	 * 
	 * @param aBasePath
	 * @param suffix
	 * @return
	 */
	public static String buildPath(String aBasePath, String suffix)
	{
		StringBuffer rval = new StringBuffer(aBasePath);
		// A slash is added only when missing, so "/a" and "/a/" both give "/a/b"; the suffix is
		// appended unchanged.
		if (!aBasePath.endsWith("/"))
		{
			rval.append("/");
		}
		rval.append(suffix);
		return rval.toString();
	}
	
	/** 
	 * Create new child along with its containing tree of attributes (if needed).
	 * Useful because the user can select an IAttributeMap or IAttributeList
	 * under a tree node while the tree node may represent an element that
	 * is not directly available from the bean because it is nested within 
	 * 0, 1 or more IAttributeMap or IAttributeList.
	 */
	public static Object createChild(
	IAttributeMap bean, 
	IConfigPath path)
	{
		Object n = null;
		
		try
		{
			// We make a couple of assumptions here that should hold:
			//
			//  (1) root path has size 0.
			//	(2) attributes map and attribute lists can only occur as parents of things so if they
			//     are not the last component - they cannot be the root.
			//
			// We use the 3 below attributes to "fix up" the request for trees so 
			// that we are always creating a map or a list under top-level ConfigElement
			// or IAttributeMap 
			//
			// In some cases where we call this, the component we want to create is itself
			// within a structure that needs to be created. 
			// For example:
			//   null (no child)
			//   +-- [X] generic node X (in other words, needs to be created as an attributelist)
			//     +-- Y  (needs to be created as an attributeMap)
			//     +-- P  (needs to be created as an attributeMap)


			IAttributeDescription myElem = bean.getAttributeDescription().getAttributeDescription(path);
			// The parent path is a copy of the requested path with its last component removed, so
			// a one-component path yields a size-0 parent and the bean itself is used as the
			// container.
			IConfigPath parentPath = ConfigFactory.createConfigPath(path);
			parentPath.removeComponent(path.size()-1);
			IAttributeMap top = bean;
			IAttributeMap rval = null;
			
			// if there is a containing parent, use it.
			if (parentPath.size() > 0)
			{
				// The parent is assumed to exist and to be an IAttributeMap; the cast fails with
				// ClassCastException if it is a list or some other value.
				top = (IAttributeMap)bean.getAttribute(parentPath);
			}
			
			// The Class objects are loaded lazily on first use and cached in static fields; the
			// comparison is by Class equality against the description's declared type, so a type
			// that is neither map nor list falls through and the method returns null.
			if (myElem.getType().equals(iAttributeMapClass == null ? (iAttributeMapClass = loadClass("com.bradetec.mx.config.IAttributeMap")) : iAttributeMapClass))
			{
				rval = top.createAttributeMap(path.getLastComponent());
				n = rval;
			}
			else if (myElem.getType().equals(iAttributeListClass == null ? (iAttributeListClass = loadClass("com.bradetec.mx.config.IAttributeList")): iAttributeListClass))
			{
				// we need to get back the last entry in the path and add an attribute list at that node
				n = top.createAttributeList(path.getLastComponent());
			}
		}
		catch(ConfigServiceException e)
		{
			// Only ConfigServiceException is swallowed here; the caller sees a null result and
			// cannot tell a failure from an unsupported element type.
			e.printStackTrace();
		}
		
		return n;
	}	
	
	public static void throwConfigServiceException(String info, Exception e) throws ConfigServiceException
	{
		// Existing ConfigServiceExceptions pass through unchanged so their message is not wrapped
		// twice.
		if (e instanceof ConfigServiceException)
		{
			throw (ConfigServiceException) e;
		}
		else
		{
			throw new ConfigServiceException(info, e);
		}
	}
	
	public static String generateName(String xPath)
	{
		// Mixed or lower-case input only gets its first character upper-cased, e.g. "fooBar"
		// becomes "FooBar"; all-upper-case input is split on underscores and camel-cased, e.g.
		// "MAX_SIZE" becomes "MaxSize". An empty string takes this first branch and fails at
		// charAt(0).
		if(!xPath.equals(xPath.toUpperCase()))
		{
			StringBuffer b = new StringBuffer(xPath);
			b.setCharAt(0, Character.toUpperCase(b.charAt(0)));
			return b.toString();
		}
		else
		{
			StringBuffer b = new StringBuffer();
			StringTokenizer sTok = new StringTokenizer(xPath, "_");
			while(sTok.hasMoreTokens())
			{
				// Consecutive or leading underscores produce no empty tokens, since
				// StringTokenizer skips them.
				StringBuffer name = new StringBuffer(sTok.nextToken().toLowerCase());
				name.setCharAt(0, Character.toUpperCase(name.charAt(0)));
				b.append(name);
			}
			return b.toString();
		}
	}

	/**
	 * Checks wether two IAttributeMap objects are equal or not.
	 * @param anAM1
	 * @param anAM2
	 * @return boolean returns true if the two maps are equal.
	 */
	public static boolean isEqual(
	IAttributeMap anAM1,
	IAttributeMap anAM2)
	{
		//	Get all attribute names in AM1 and compare it with AM2's
		Set aKeySet = anAM1.keySet();
		
		// Only keys of the first map are walked, so a key present only in the second map does not
		// make the maps unequal; equality here is one-directional.
		for(String aKey : (Set<String>)aKeySet)
		{
			// Keys starting with _MF are special; skip them.
			if (aKey.startsWith("_MF"))
				continue;
			
			Object anAttribute1;
			Object anAttribute2;
			
			anAttribute1 = null;
			anAttribute2 = null;
			
			try
			{
				anAttribute1 = anAM1.get(aKey);
			}
			catch (ConfigServiceRuntimeException ex)
			{
				// Attribute returns not found if there are no immediate
				// children of type String or Object.  Nothing to do in 
				// this case.  That Attribute is not found.
			}
			
			try
			{
				anAttribute2 = anAM2.get(aKey);
			}
			catch (ConfigServiceRuntimeException ex)
			{
				// Attribute returns not found if there are no immediate
				// children of type String or Object.  Nothing to do in 
				// this case.  That Attribute is not found.
			}
			
			if (!doIsEqual(anAttribute1, anAttribute2))
			{
				return(false);
			}
		}		
		return(true);	
	}

	/**
	 * Checks wether two IAttributeList objects are equal or not.
	 * @param anAL1
	 * @param anAL2
	 * @return boolean returns true if the two list are equal.
	 */
	public static boolean isEqual(
	IAttributeList anAL1,
	IAttributeList anAL2)
	{
	//	Compare each entry in AL1 with the entry at the same index in AL2
		if (anAL1.size() != anAL2.size())
		{
			return(false);
		}
		for(int i = 0; i < anAL1.size(); i ++)
		{
			Object anAttribute1 = null;
			Object anAttribute2 = null;
			
			try
			{
				anAttribute1 = anAL1.get(i);
			}
			catch (ConfigServiceRuntimeException ex)
			{
				// Attribute returns not found if there are no immediate
				// children of type String or Object.  Nothing to do in 
				// this case.  That Attribute is not found.
			}
			
			try
			{
				anAttribute2 = anAL2.get(i);
			}
			catch (ConfigServiceRuntimeException ex)
			{
				// Attribute returns not found if there are no immediate
				// children of type String or Object.  Nothing to do in 
				// this case.  That Attribute is not found.
			}
			
			if (!doIsEqual(anAttribute1, anAttribute2))
			{
				return(false);
			}
		}		
		return(true);	
	}

	protected static boolean doIsEqual(
											Object anAttribute1,
											Object anAttribute2)
	{
		// If attribute in list1 is not the same type as in list2 then they are not equal,
		// except that two IConfigElements or two IConfigPrototypes may be compared
		if ((anAttribute1 == null) && (anAttribute2 == null))
		{
			return(true);
		}
		else if ((anAttribute1 == null) || (anAttribute2 == null))
		{
			return(false);
		}
		else if (!(anAttribute1 instanceof IConfigElement && anAttribute2 instanceof IConfigElement) &&
			     !(anAttribute1 instanceof IConfigPrototype && anAttribute2 instanceof IConfigPrototype) &&
			     !(anAttribute1.getClass().equals(anAttribute2.getClass())))
		{
			return(false);
		}
		// now we know both attributes are non-null AND of a comparable type.
				
		// if they are not IAttributeMap or IAttributeList then we just compare them.
		// If they are IAttributeMaps or IAttributeLists then we compare recursively.
		if (anAttribute1 instanceof IAttributeMap)
		{
			if (!isEqual((IAttributeMap)anAttribute1, (IAttributeMap)anAttribute2))
			{
				return false;
			}
		}
		else if (anAttribute1 instanceof IAttributeList)
		{
			if (!isEqual((IAttributeList)anAttribute1, (IAttributeList)anAttribute2))
			{
				return false;
			}
		}
		else if (!anAttribute1.equals(anAttribute2))
		{
			return(false);
		}
		
		return true;
	}
	
	public static boolean isInstanceOf( IConfigBean journeyStep, IConfigBean stepPrototype)
	{		
		if(! journeyStep.isPrototypeInstance())
			return false;

		// Identity comparison: a prototype reloaded as a different object does not match even if
		// it has the same name.
		if( journeyStep.getPrototype() == stepPrototype )
			return true;
		
		return false;
	}

	private static final List getInstancesList( IConfigPrototype prototype) throws ConfigServiceException
	{
		List beanList = new ArrayList();		
		Iterator instanceIter = prototype.getPrototypeInstances().iterator();
		
		while( instanceIter.hasNext())
		{
			Object bean = instanceIter.next();
			// Null entries from the prototype's instance set are dropped, so the returned arrays
			// never hold nulls.
			if( bean != null )
			{
				beanList.add( bean);
			}
		}
		
		return beanList;
	}

	
	public static final IConfigElement [] getInstancesOf( IConfigPrototype prototype) throws ConfigServiceException
	{
		List beanList = getInstancesList(prototype);
		
		return (IConfigElement []) beanList.toArray( new IConfigElement [ beanList.size()]);
	}

	public static final IConfigBean [] getBeanInstancesOf( IConfigPrototype prototype) throws ConfigServiceException
	{
		List beanList = getInstancesList(prototype);
		
		return (IConfigBean []) beanList.toArray( new IConfigBean [ beanList.size()]);
	}

	public static final IConfigBean loadConfigBean( IConfigServer server, IConfigBean targetBean) throws ConfigServiceException
	{
		return (IConfigBean) server.loadConfigElement( targetBean.getName());
	}
	
	public static final IConfigBean [] loadConfigBean( IConfigServer server, IConfigBean [] targetBeans) throws ConfigServiceException
	{
		IConfigBean loadedBeans [] = new IConfigBean [targetBeans.length];
		
		for( int i = 0 ; i < targetBeans.length; i++ )
		{
			loadedBeans[i] = (IConfigBean) server.loadConfigElement( targetBeans[i].getName()) ;		
		}
		
		return loadedBeans;
	}

	public static Iterator getAttributeIterator(Object attribute)
	{
		Iterator iter = null;
		if (attribute instanceof IAttributeList)
		{
			iter = ((IAttributeList)attribute).listIterator();
		}
		else if (attribute instanceof IAttributeMap)
		{
			iter = ((IAttributeMap)attribute).keySet().iterator();
		}
		else
		{
			iter = new EmptyIterator();
		}
		return iter;
	}
	
	public static Object getNextAttribute(Object parent, Iterator iter)
	{
		Object child = null;
		
		// for an IAttributeList the iterator yields the values themselves, while for an
		// IAttributeMap it yields the keys, which are then looked up in the map
		Object grandChildKey = iter.next();
		if (parent instanceof IAttributeList)
		{
			child = grandChildKey;
		}
		else if (parent instanceof IAttributeMap)
		{
			child = ((IAttributeMap)parent).getAttribute((String)grandChildKey);
		}
		return child;
	}
	
	/**
	 * This method traverses the values in either an IAttributeMap or an IAttributeList.  If the given
	 * value is found, it is removed from the collection and a reference to that value is
	 * passed back to the caller.  If the given vluae is not found in the collection, this
	 * method quietly returns a null reference.
	 */
	public static Object deleteAttribute(Object parent, Object value)
	{
		Object oldValue = null;
		
		if (parent instanceof IAttributeList)
		{
			// For a list the removal relies on the list's own remove, so the first element equal
			// to the value is taken.
			boolean rval = ((IAttributeList )parent).remove(value);
			if (rval)
			{
				oldValue = value;
			}
		}
		else if (parent instanceof IAttributeMap)
		{
			for (Iterator i = ((IAttributeMap)parent).keySet().iterator(); i.hasNext(); )
			{
				String key = (String)i.next();
				// Matching is by reference, not equals, and only the first key holding that exact
				// object is removed.
				if (((IAttributeMap)parent).getAttribute(key) == value)
				{
					oldValue = ((IAttributeMap) parent).remove(key);
					break;
				}
			}	
		}
		return oldValue;
	}
	
	/**
	 * This method adds the given value to either an IAttributeMap or an IAttributeList.
	 * If an IAttributeMap, the value is assigned to a new unique key value.  If an IAttributeList,
	 * the value is appended to the end of the list.
	 */
	public static void addAttribute(Object container, Object value) throws ConfigServiceException
	{
		if (container instanceof IAttributeList)
		{
			// add entry to the list
			((IAttributeList)container).addAttribute(value);	
		}
		else if (container instanceof IAttributeMap)
		{			
			// add entry to a new key
			((IAttributeMap)container).setAttribute(ConfigFactory.createGUID(), value);
		}		
	}
	
	/**
	 * This method assigns a value to a given key.  If an IAttributeList, the key must be an integer .  
	 * If an IAttributeList and the key is negative, the value is appended to the end of the list.  If the key value is null,
	 * the value is either assigned to the next available index in the case of an IAttributeList or
	 * assigned to a new unique key value which automatically generated in the case of an
	 * IAttributeMap.
	 */
	public static void setAttribute(Object container, Object key, Object value) throws ConfigServiceException
	{
		if (container instanceof IAttributeList)
		{
			if (key != null)
			{
				if (key instanceof Integer)
				{
					Integer indexKey = (Integer)key;
					// A negative index appends rather than failing, e.g. -1 adds the value at the
					// end.
					if (indexKey.intValue() >= 0)
					{
						((IAttributeList)container).setAttribute(indexKey.intValue(), value);
					}
					else
					{
						((IAttributeList)container).addAttribute(value);	
					}					
				}
				else
				{
					throw new ConfigServiceException("setAttribute on an AttributeList needs integer key: key was " + key.getClass().getName());
				}
			}
			else
			{
				// add entry to the list
				((IAttributeList)container).addAttribute(value);	
			}
		}
		else if (container instanceof IAttributeMap)
		{			
			if (key != null)
			{
				((IAttributeMap)container).setAttribute(key.toString(), value);
			}
			else
			{
				// add entry to a new key
				((IAttributeMap)container).setAttribute(ConfigFactory.createGUID(), value);
			}
		}		
	}
	
	/**
	 * This method searches the children of the given parent attribute container to find
	 * the exact key that caused the given attribute value to be retrieved from the container.
	 */
	public static Object getAttributeKey(Object parent, Object value)
	{
		Object childKey = null;
		
		if (parent instanceof IAttributeMap)
		{
			IAttributeMap a = (IAttributeMap)parent;
			for (Iterator i = a.keySet().iterator(); i.hasNext(); )
			{
				String name = (String)i.next();
				Object check = a.getAttribute(name);
				// Reference equality again: an equal but distinct value is not found and null is
				// returned.
				if (check != null && check == value)
				{
					childKey = name;
					break;
				}
			}
		}
		else if (parent instanceof IAttributeList)
		{
			IAttributeList a = (IAttributeList)parent;
			for (int i = 0; i < a.size(); i++)
			{
				Object check = a.getAttribute(i);
				if (check != null && check == value)
				{
					// List positions are returned boxed as Integer so they can be passed back to
					// setAttribute as a key.
					childKey = new Integer(i);
					break;
				}
			}
		}
		return childKey;
	}

	/**
	 *  Creates an instance of IConfigBeanFile using the given 'fileContents.' This method
	 *  can be used to add/update non-XML-formatted configuration information.
	 */
	public static void createFile(IConfigServer server, String filePath, String fileContents)
		throws ConfigServiceException
	{
		try
		{
			IConfigElement element = server.loadConfigElement(filePath);
			 		
			// if a file already exists there we need to update it.
			if (element != null)
			{
				// if node is not a file
				if (!(element instanceof IConfigBeanFile) ) 
				{           
					throw new ConfigServiceException("csu-import-file-exists", new Object[] { filePath });								
								
				}
				((IConfigBeanFile) element).setContents(new ByteArrayInputStream(fileContents.getBytes()));
			}
			else
			{
				//create folder path if necessary
				String folderPath = filePath.substring(0, filePath.lastIndexOf('/'));
				if ((folderPath != null) && (folderPath.length() > 0))
				{
					// The true flag asks the server to create intermediate folders as needed.
					server.createPath(folderPath, true);
				}
			
				element = server.createConfigBeanFile(filePath, fileContents);
				HashMap attrs = new HashMap();
				// The TYPE meta-attribute marks the new element as a file; only newly created
				// elements get it.
				attrs.put("TYPE", "MF_FILE");
				element.setMetaAttributes(attrs);				
			}
			server.storeConfigElement(element);
		}
		catch (ConfigServiceException mse)
		{
			// ConfigServiceException is rethrown as is so its message key is not wrapped by the
			// generic failure below.
			throw mse;
		}
		catch (Exception e)
		{
			throw new ConfigServiceException("csu-import-file-failed", new Object[] { "na" }, e); 	
		}
	}

	/**
	 *  Creates an instance of IConfigBeanFile at the given 'filePath' (or reuses an existing one
	 *  if 'overwriteExisting' is set) and sets its contents from the local file 'localFileName'.
	 *  This method can be used to add/update non-XML-formatted configuration information.
	 */
	public static void importFile(IConfigServer server, String filePath, String localFileName, String mimeType, boolean overwriteExisting)
		throws ConfigServiceException
	{
		FileInputStream inStream = null;
		
		try
		{
			// The local file is opened before any server lookup, so a missing local file fails
			// before anything on the server changes.
			inStream = new FileInputStream(localFileName);  
			 	
			IConfigElement element = server.loadConfigElement(filePath);
			boolean needToCreate = true;
			 		
			// if a file already exists there we need to update it.
			if (element != null)
			{
				// if node is not a file
				if (!(element instanceof IConfigBeanFile) ) 
				{           
					throw new ConfigServiceException("csu-import-file-exists", new Object[] { filePath });								
								
				}
				
				// check the "overwriteExisting" flag
				if (overwriteExisting)
				{
					needToCreate = false;
				}
				else
				{
					// Without overwriteExisting an existing file is an error rather than a silent
					// replace.
					throw new ConfigServiceException("csu-import-file-exists", new Object[] { filePath });
				}				
			}

			if (needToCreate)
			{
				//create folder path if necessary
				String folderPath = filePath.substring(0, filePath.lastIndexOf('/'));
				if ((folderPath != null) && (folderPath.length() > 0))
				{
					server.createPath(folderPath, true);
				}
	
				// The element is created with the MIME type only; its contents are set from the
				// stream just below for both new and reused files.
				element = server.createConfigBeanFile(filePath, mimeType); 							
				HashMap attrs = new HashMap();
				attrs.put("TYPE", "MF_FILE");
				element.setMetaAttributes(attrs);
			}         
	            
			((IConfigBeanFile) element).setContents(inStream);							 
			server.storeConfigElement(element);		         			
		}
		catch (ConfigServiceException mse)
		{
			throw mse;
		}
		catch (Exception e)
		{
			throw new ConfigServiceException("csu-import-file-failed", new Object[] { localFileName }, e); 	
		}
		finally
		{
			if (inStream != null)
			{
				try 
				{
					// Errors on close are ignored so they cannot hide the exception raised in the
					// try block.
					inStream.close();
				}
				catch (Exception e)
				{ }			   	
			}
		}		
	}

	public static String [] getOrderedFolders( String folderPath)
	{
		List folderPaths = new ArrayList();	
		// Empty segments are skipped, so "/a//b/" gives ["/a", "/a/b"]; each entry is the
		// cumulative path from the root, parents before children.
		StringTokenizer tokenizer = new StringTokenizer(folderPath, "/", false);
		StringBuffer rebuiltName = new StringBuffer();
		while (tokenizer.hasMoreTokens())
		{
			String pathElement = tokenizer.nextToken();
			rebuiltName.append('/').append(pathElement);
			folderPaths.add(rebuiltName.toString());
		}
		String [] orderedPath = (String [])folderPaths.toArray(new String [folderPaths.size()]);
		return orderedPath;
	}

	public static void setMetaAttribute (IConfigServer server, 
			String path, 
			String key, 
			String value) throws ConfigServiceException {
		Map metas = null;
		try 
		{
			// Any failure to read existing meta-attributes falls back to an empty map, so the
			// write below then replaces all previous meta-attributes with just this one key.
			metas = server.getMetaAttributes(path);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			// fall back to an empty map so the passed-in value is still set
			metas = new HashMap();
		}
		metas.put(key, value);
		server.setMetaAttributes(path, metas);		
	}
	
	/**
	 * @param folder
	 * @param attributeName
	 * @param attributeValue
	 * @return
	 */
	public static boolean isAttrValueUniqueWithinFolder(IConfigServer server, String folder, IConfigPath attributeName, String attributeValue) throws ConfigServiceException
	{

		return isAttrValueUniqueWithinFolder(server, folder, attributeName.toString(), attributeValue);
	}

	public static boolean isAttrValueUniqueWithinFolder(IConfigServer server, String folder, String attributeName, String attributeValue) throws ConfigServiceException
	{
		Query cxQuery;
		
		try
		{
			// The query matches elements in the folder whose attribute equals the value; unique
			// means no element at all matches, including the element being edited.
			BooleanExpression cxExpression = new EqualExpression(new AttributeName(attributeName), attributeValue);
			Where cxWhere = new Where(new BooleanExpression[] { cxExpression });

			FromFolder cxFrom = new FromFolder(folder);
			cxQuery = new Query().setFrom(cxFrom);
			cxQuery = cxQuery.setWhere(cxWhere);
			
			Set rval = server.listConfigElements(cxQuery);
			
			return rval.isEmpty();
		}
		catch (Exception ex)
		{
			ConfigServiceException mgme =
				new ConfigServiceException(
					"isAttrValueUniqueWithinFolder(" + folder + ", " + attributeName + " = " + attributeValue + ")");
			// The original cause is attached as the linked exception so printExceptionInfo can
			// follow it.
			mgme.setLinkedException(ex);
			throw mgme;
		}
	}

	/**Checks if certain element folder has another  children with these attribute values
	 * 
	 * @param server
	 * @param elementFolder
	 * @param elementFilter    to exclude element of this name from the search
	 * @param attributeNameArr
	 * @param attributeValueArr
	 * @return
	 */
	public static boolean isAttrsValuesUniqueWithinFolder(IConfigServer server, 
                                                          String elementFolder, 
                                                          String elementFilter,
                                                          String[] attributeNameArr,
                                                          String[] attributeValueArr) throws ConfigServiceException
	{
		Query cxQuery;
		
		try
		{
			ArrayList bindings = new ArrayList(attributeNameArr.length);
			for (int ind = 0; ind < attributeNameArr.length; ind++)
			{
				// The two arrays are paired by index; a shorter value array throws
				// ArrayIndexOutOfBoundsException, which is wrapped below.
				bindings.add(new EqualExpression(new AttributeName(attributeNameArr[ind]), attributeValueArr[ind]));
			}
			
			Where cxWhere = new Where((BooleanExpression[])bindings.toArray(new BooleanExpression[attributeNameArr.length]));

			FromFolder cxFrom = new FromFolder(elementFolder);
			cxQuery = new Query().setFrom(cxFrom);
			cxQuery = cxQuery.setWhere(cxWhere);
			
			Set rval = server.listConfigElements(cxQuery);
			// The filter is compared against the element names returned by the query, so the
			// element being edited does not count against itself.
			if ((elementFilter != null) && rval.contains(elementFilter))
			{
				rval.remove(elementFilter);
			}
			
			return rval.isEmpty();
		}
		catch (Exception ex)
		{
			ConfigServiceException mgme =
				new ConfigServiceException(
					"isAttrsValuesUniqueWithinFolder(" + elementFolder + ")");
			mgme.setLinkedException(ex);
			throw mgme;
		}
	}
	
	/**Given a folder, builds up list of groups enclosed within this folder,
	 * keeping only the last path component of each element name.
	 * 
	 * @param server
	 * @param groupPath    Folder to pull group names from
	 * @param addNone    if non-null, "<None>" is added as the first entry
	 */
	public static String[] buildGroupNamesList(IConfigServer server, String groupPath, String addNone)
	{
		List resList = new ArrayList();
		
        Query gs = new Query().setFrom(new FromFolder(groupPath));

        Set sessGroups;
        try
        {
	        sessGroups = server.listConfigElements(gs);	        
            if (addNone != null)
            {
        	    // The "<None>" entry is added before the listing, so it is always first; its
        	    // presence depends only on addNone being non-null, not on its value.
        	    resList.add("<None>");
            }
	        for (Iterator iter = sessGroups.iterator(); iter.hasNext();)
	        {
	            String groupPathName = (String) iter.next();
	            // Only the text after the last slash is kept, e.g. "/Groups/g1" becomes "g1".
	            String groupName = groupPathName.substring(groupPathName.lastIndexOf('/')+1);
	    		resList.add(groupName);
	        }	
        }
        catch (ConfigServiceException ex)
        {
        	// A listing failure is logged and yields only whatever entries were added so far,
        	// possibly just "<None>".
        	ex.printStackTrace();
        }
        
        return (String [])resList.toArray(new String[resList.size()]);
	}
	/**
	 * Prints exception information to stderr.
	 * @param th Throwable to print.
	 */
	public static void printExceptionInfo(Throwable th)
	{
		printExceptionInfo(th, new PrintWriter(System.err), false);
	}

	/**
	 * Prints exception information using the writer passed as parameter.
	 * @param th Throwable to print.
	 */
	public static void printExceptionInfo(Throwable th, PrintWriter pw)
	{
		printExceptionInfo(th, pw, false);
	}

	/**
	 * Prints exception information using the writer passed as parameter.
	 * This version is intended for recursive usage.
	 * @param th Throwable to print.
	 */
	public static void printExceptionInfo(Throwable th, PrintWriter pw, boolean cause)
	{
		// Proxy wrappers are unwrapped once before printing so the real exception is shown; only
		// one level is removed here.
		if (th instanceof com.bradetec.mf.common.MFProxyException
			&& (((com.bradetec.mf.common.MFProxyException)th).getActualException() != null))
		{
			th = ((com.bradetec.mf.common.MFProxyException)th).getActualException();
		}
		else if (th instanceof com.bradetec.mf.common.MFProxyRuntimeException
				&& (((com.bradetec.mf.common.MFProxyRuntimeException)th).getActualException() != null))
		{
			th = ((com.bradetec.mf.common.MFProxyRuntimeException)th).getActualException();
		}
		else if (th instanceof com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException
				&& (((com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException)th).getTargetException()!= null))
		{
			th = ((com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException)th).getTargetException();
		}

		// Locking on the writer keeps one exception's header and stack lines together when several
		// threads share it.
		synchronized(pw)
		{
			if (cause)
			{
				pw.print("Caused by: ");
			}
			pw.println(th);
			StackTraceElement[] elements = th.getStackTrace();
			for (int i = 0; i < elements.length; ++i)
			{
				pw.println("\tat " + elements[i]);
			}
			pw.flush();
		}
				
		// The chain is followed through the first matching link accessor, ending with the standard
		// cause; each step prints with a "Caused by: " prefix.
		if (th instanceof MgmtException
			&& (((MgmtException)th).getLinkedException() != null))
		{
			printExceptionInfo(((MgmtException)th).getLinkedException(), pw, true);
		}
		else if (th instanceof com.bradetec.mx.config.ConfigServiceException
			&& (((com.bradetec.mx.config.ConfigServiceException)th).getLinkedException() != null))
		{
			printExceptionInfo(((com.bradetec.mx.config.ConfigServiceException)th).getLinkedException(), pw, true);
		}
		else if (th instanceof com.bradetec.mf.common.MFException
			&& (((com.bradetec.mf.common.MFException)th).getLinkedException() != null))
		{
			printExceptionInfo(((com.bradetec.mf.common.MFException)th).getLinkedException(), pw, true);
		}
		else if (th instanceof com.bradetec.mf.common.MFRuntimeException
			&& (((com.bradetec.mf.common.MFRuntimeException)th).getLinkedException() != null))
		{
			printExceptionInfo(((com.bradetec.mf.common.MFRuntimeException)th).getLinkedException(), pw, true);
		}
		else if (th instanceof ReflectionException)
		{
			printExceptionInfo(((ReflectionException)th).getTargetException(), pw, true);
		}
		else if (th instanceof MBeanException)
		{
			printExceptionInfo(((MBeanException)th).getTargetException(), pw, true);
		}
		else if (th instanceof InvocationTargetException)
		{
			printExceptionInfo(((InvocationTargetException)th).getTargetException(), pw, true);
		}
		else if (th instanceof RuntimeOperationsException)
		{
			printExceptionInfo(((RuntimeOperationsException)th).getTargetException(), pw, true);
		}
        else if (th instanceof RuntimeMBeanException)
        {
            printExceptionInfo(((RuntimeMBeanException)th).getTargetException(), pw, true);
        }
        else if (th instanceof RuntimeErrorException)
        {
            printExceptionInfo(((RuntimeErrorException)th).getTargetError(), pw, true);
        }
        else if (th.getCause() != null)
        {
            printExceptionInfo(th.getCause(), pw, true);
        }
	}

	//////////////////////////////////////////////////////////////////////////////////
	
	static Class iAttributeMapClass;
    static Class iAttributeListClass;

	//////////////////////////////////////////////////////////////////////////////////

	/** Loads a class by name. */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// A missing class surfaces as an unchecked NoClassDefFoundError with the
			// ClassNotFoundException kept as its cause, so callers such as createChild need no
			// checked handler for it.
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////

    /**
     * Empty iterator.
     */
    static class EmptyIterator implements Iterator {

        public boolean hasNext() {
            return false;
        }

        /**
         * next returns null instead of throwing, so callers must check hasNext, which is always
         * false.
         */
        public Object next() {
            return null;
        }

        public void remove() {}

    } // class EmptyIterator

}
