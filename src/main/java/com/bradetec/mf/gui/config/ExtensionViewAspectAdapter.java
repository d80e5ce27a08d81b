package com.bradetec.mf.gui.config;

import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.util.ConfigHelper;

import java.awt.Component;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import modelobjects.framework.EditRule;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.ViewAspectAdapter;
import modelobjects.framework.ViewValueConversionException;
import modelobjects.framework.model.ModelAspectId;

/**
 * Serves as a proxy between a ui component and the model of the embedded field. This model is
 * stored within an IAttributeMap with any elements added to the model will be propgated upon the
 * commit of the associated form. Supports a JList component
 */
public class ExtensionViewAspectAdapter extends ViewAspectAdapter implements ListDataListener
{

	/**
	 * Holds no value anywhere in this class; getViewAspectValue returns the live list model
	 * instead.
	 */
	protected Object[] assignedViewAspectValue;
	protected Class    arrayElementType;
	
	protected JList viewComponent;
	protected Extension extensions[];
				
	/**
		 * Creates new ExtensionViewAspectAdapter 
	 */
	public ExtensionViewAspectAdapter(ModelAspectId modelAspectId, JList viewComponent, EditRule editRule, ModelEditMediator modelEditMediator, Extension extensions[] )
  {
    super(modelAspectId, editRule, null, modelEditMediator);
    
    // rename component to match aspect id
    // that way, each component be named uniquely 
    // which will facilitate jfc robot testing
    viewComponent.setName(modelAspectId.toString());
    
    // Must be assigned before the listener is added below, since a change event can reach
    // getViewAspectValue, which reads this field.
    this.viewComponent = viewComponent;
    
    // listen to changes to the model
    viewComponent.getModel().addListDataListener(this);
    
    Class tClazz = null;
    
    // The Extension class is resolved once per JVM and shared by all adapters through the static
    // cache.
    if (extensionClassCache != null)
   		tClazz = extensionClassCache; 
    else {
    	tClazz = loadClass("com.bradetec.mf.gui.config.Extension");
    	extensionClassCache = tClazz;
    }
    
    arrayElementType = tClazz;
    this.extensions= extensions;
  }
  
  /**
   * Returns the swing component that is the view
   */
  public Component getViewComponent()
  {
    return viewComponent;
  }
  
  /**
   * Updates or adds the entries of the parent attribute map from the list
   * and returns the parent attribute map
   */
  public Object getModelAspectValue() throws ViewValueConversionException
  {
    ListModel model = viewComponent.getModel();
    IAttributeMap parentModel = getParentModel();

    try
    {
			// Entries are only updated or added, never removed, so a bean dropped from the list
			// keeps its entry in the parent map.
			for (int i=0;i<model.getSize();i++)
			{
				Extension bean = (Extension) model.getElementAt(i);    
			    
				// Extensions with no bean assigned have nothing to reference and are left out of
				// the model.
				if (bean.getBean() == null)
				    continue;
			    
			    // Matching is by bean name, so two beans with the same name share one map entry.
			    String guid = findExistingMap(parentModel,bean.getBean());
			    String newGUID= null;
			    
			    if (guid != null)
			    {
			        System.out.println("Updating row "+bean.getBean().getName() +" : "+bean.isActive() );
			    
			        IAttributeMap map = null;
					map = (IAttributeMap) parentModel.getAttribute(guid);
			        map.setAttribute(ContainerPlugin.EXTENSION_ACTIVE, new Boolean(bean.isActive()));
			        // The updated map is written back under the same key so the change is recorded
			        // on commit.
			        parentModel.setAttribute(guid,map);
			    } else
			    {
			        IConfigBean cBean = bean.getBean();
			        String name = cBean != null ? cBean.getName() : "mia";
			        System.out.println("New entry "+name +", active="+bean.isActive() );
			        
			        // A new entry holds the active flag and a reference to the bean, keyed by a
			        // fresh GUID so it cannot collide with existing keys.
			        IAttributeMap featMap = parentModel.createAttributeMap("entry");
			        featMap.setAttribute(ContainerPlugin.EXTENSION_ACTIVE, new Boolean(bean.isActive()));
			        featMap.setAttribute(ContainerPlugin.EXTENSION_CONFIG_REF, bean.getBean());
		            
					newGUID = ConfigFactory.createGUID();
					IConfigPath featPath = ConfigFactory.createConfigPath(newGUID); 
			        parentModel.setAttribute(featPath,featMap);
					IAttributeMap retrievedMap = (IAttributeMap) parentModel.getAttribute(newGUID);
			    }
			}	
     
			// return existing ModelType or new created ModelType within a Map
			return parentModel;
    }
    catch (Exception e)
    {
    	e.printStackTrace();
			// Any failure while building the map is reported as a conversion error for this
			// aspect, so the form can reject the value.
			throw new ViewValueConversionException(e, getModelAspectId() );
    }    
  }
  
  /**
   * Returns the list model of the view component
   */
  public Object getViewAspectValue()
  {
    return viewComponent.getModel();
  }
  
  /**
   * Applies the configured extension beans and active states from the given map
   * and refills the list with all extensions
   */
  public void setViewAspectValue(Object obj)
  {
  	// Null is accepted and treated as an empty map; any other non-map type is rejected.
  	if (!(obj instanceof IAttributeMap) && (obj != null))
  		throw new IllegalArgumentException("The value for view aspect '"+getModelAspectId()+"' must be of type IAttributeMap!");

	try{	  	
		// Reads from a clone, so iterating here does not touch the map the caller passed in.
		IAttributeMap tMap = obj != null ? (IAttributeMap) ((IAttributeMap)obj).clone() : null;
		Set entries = (tMap != null ? tMap.keySet() : Collections.EMPTY_MAP.keySet());
		
		for (Iterator it = entries.iterator(); it.hasNext();)
		{
			IAttributeMap map = (IAttributeMap) tMap.getAttribute((String)it.next());
			IConfigBean feature = map != null ? (IConfigBean) map.getAttribute(ContainerPlugin.EXTENSION_CONFIG_REF) : null;
			// Assumes every entry with a map has a Boolean active flag; a missing flag throws and
			// is caught below, leaving the list unchanged.
			boolean active = map != null ? ((Boolean)map.getAttribute(ContainerPlugin.EXTENSION_ACTIVE)).booleanValue() : false;
			String nm = feature != null ? feature.getName() : "null";
			System.out.println("Found feature config "+nm +", active="+active);
			
			// Extensions are matched by config type name and version; an entry whose type is not
			// in the extensions array is ignored.
			Extension ext = feature != null ? findExtension(feature.getConfigType().getName(), feature.getConfigType().getVersion()) : null; 
			if (ext != null)
			{
				ext.setBean(feature);
				ext.setActive(active);
			}
		}
		
		((DefaultListModel) viewComponent.getModel()).clear();		
		// The list always shows every extension, configured or not, in array order; clear and add
		// each fire list events, so fireChangeEvent runs for each.
		for (int i=0;i<extensions.length;i++)
			((DefaultListModel) viewComponent.getModel()).addElement(extensions[i]);
	}
	catch (Exception e)
	{
		e.printStackTrace();
	}
  }
  
	/**
	 * Returns the value as a string 
	 * not supported in this adaptor
	 */
	public String getViewAspectStringValue()
	{
		// This adapter only works with list models, so string access is never supported.
		throw new UnsupportedOperationException();
	}
  
	/**
	 * Sets the string value
	 */
	public void setViewAspectStringValue(String string)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Controls whether the user can edit the view field.
	 */
	public void setEditable(boolean editable)
	{
		viewComponent.setEnabled(editable);
	}

	/**
	 * Queries whether the view field can be edited by the user.
	 */
	public boolean isEditable()
	{
		return viewComponent.isEnabled();
	}
	
	/**
	 * Implementation of ListDataListener 
	 * Indicates than the list data has changed
	 */ 
	public void contentsChanged(ListDataEvent e)
	{
  	fireChangeEvent();
	}

	/**
	 * Implementation of ListDataListener 
	 * Indicates than the list data has been added to
	 */
	public void intervalAdded(ListDataEvent e)
	{
    fireChangeEvent();
	}

	/**
	 * Implementation of ListDataListener 
	 * Indicates than the list data has been removed from
	 */
	public void intervalRemoved(ListDataEvent e)
	{
    fireChangeEvent();
	}


	// Returns the attribute map for this aspect, creating it if it does not exist
	private IAttributeMap getParentModel()
	{
		IConfigPath path = ConfigFactory.createConfigPath(getModelAspectId().getName());
		// Assumes the mediator's model object is a ConfigBeanModel whose data is an IAttributeMap;
		// otherwise the cast throws.
		IAttributeMap top = ((ConfigBeanModel) getModelEditMediator().getModel().getModelObject()).getData();
		IAttributeMap parent = (IAttributeMap)top.getAttribute(path);
		if (parent == null) {
			// Creates the child map on first use, so callers never get null.
			parent = (IAttributeMap) ConfigHelper.createChild(top, path);
		}	
		return parent;
	}
	
	private Extension findExtension(String configType, String configVersion)
	{	
		for (int i=0;i<extensions.length;i++)
		{
			// Returns the first match, so if two extensions share a type and version, the later
			// one is never found.
			if (extensions[i].getFactory().getConfigType().equals(configType) && extensions[i].getFactory().getConfigVersion().equals(configVersion))
				return extensions[i];
		}	
		
		return null;
	}
	
	private String findExistingMap(IAttributeMap parent, IConfigBean bean)
	{
		if (bean == null)
			return null;
			
        Set set = parent.entrySet();
        for (Iterator I = set.iterator(); I.hasNext();)
        {
            Map.Entry entry = (Map.Entry) I.next();
            // Assumes every value in the parent map is itself an IAttributeMap.
            IAttributeMap map = (IAttributeMap) entry.getValue();
            IConfigBean configRef = (IConfigBean)map.getAttribute(ContainerPlugin.EXTENSION_CONFIG_REF);
            if (configRef != null && bean.getName().equals(configRef.getName()))	{
                return entry.getKey().toString(); 
            }           
        }
		
		return null;
	}
  static Class extensionClassCache;
  static Class loadClass(String className)
  {
    try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
  }
}
