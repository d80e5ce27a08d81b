/*
 * Adds name checks, runtime ID listings and fault-tolerant saving to the generated bean factory.
 * The two collection creators validate the last segment of the folder path before they delegate to
 * the superclass. getDeployedComponents maps each component of one container from the runtime ID
 * "domain.container:ID=component" to its config reference. getComponentsRuntimeIDs gathers those
 * keys across every container, and getContainersRuntimeIDs yields "domain.container" for each
 * container. saveContainerBean saves a primary together with its peer, and saves a backup or
 * non-fault-tolerant container on its own.
 */
package com.bradetec.mf.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.util.ValidName;
import com.bradetec.mf.mgmtapi.config.constants.IAuthenticationDomainConstants;
import com.bradetec.mf.mgmtapi.config.gen.AbstractMFMgmtBeanFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MFMgmtBeanFactory extends AbstractMFMgmtBeanFactory
{
        public List getAuthenticationDomainBeanNames() throws MgmtException
    {
        // Lists the folder elements whose type is the authentication domain type.
        return listFolderElements( IAuthenticationDomainConstants.DS_TYPE );
    }
   public IComponentCollectionBean createComponentCollectionBean(String folderName)      
    throws MgmtException
    {
        // For "a/b/Coll" this gives "Coll"; with no slash lastIndexOf returns -1, so the whole
        // folder name is validated.
        final String beanName = folderName.substring(folderName.lastIndexOf('/')+1);
        
        try 
        {
            ValidName.validate( beanName, 2 );
        } 
        catch (Exception e) 
        {
            // Any exception from validation is wrapped in MgmtException with the rejected name, so
            // callers see a single exception type.
            throw new MgmtException("Invalid collection name " + beanName + " ", e);
        }
        return super.createComponentCollectionBean( folderName );
    }
   public IContainerCollectionBean createContainerCollectionBean(String folderName) 
    throws MgmtException
    {
        final String beanName = folderName.substring(folderName.lastIndexOf('/')+1);
        
        try 
        {
            ValidName.validate( beanName, 2 );
        } 
        catch (Exception e) 
        {
            throw new MgmtException("Invalid collection name " + beanName + " ", e);
        }
        return super.createContainerCollectionBean( folderName );
    }
       
    
    public HashMap getDeployedComponents(String containerName) throws MgmtException
    {
        // The cast relies on the superclass returning an IContainerBean for this name.
        IContainerBean containerBean = (IContainerBean)super.getContainerBean( containerName );
        
        IContainerBean.IComponentsType componentsTypeBean = containerBean.getComponents();
        
        final List componentNames = componentsTypeBean.getKeyNames();
        
        // The map is sized to the component count.
        final HashMap componentMap = new HashMap( componentNames.size() );
        
        for( Iterator itr = componentNames.iterator(); itr.hasNext(); )
        {
            final String componentName = ( ( String ) itr.next() );
            
            StringBuffer runtimeID = new StringBuffer( 32 );
            
            // With domain "D", container "C" and component "X" the key becomes "D.C:ID=X". The
            // container part comes from the bean's getContainerName, not from the argument.
            runtimeID.append(  getDomain() );
            runtimeID.append( '.' );
            runtimeID.append( containerBean.getContainerName() );
            runtimeID.append( ":ID=" );
            runtimeID.append( componentName );
            
            String runtimeIDString = runtimeID.toString();
            
            componentMap.put( runtimeIDString, componentsTypeBean.getEntry( componentName ).getConfigRef() );
        }
        
        return componentMap;
    }
    
    /**
     * Get the runtime IDs of all deployed components.
     * This could be a huge list and should be used with caution!
     * 
     * @return runtime IDs of all deployed components
     */
    public String[] getComponentsRuntimeIDs() throws MgmtException
    {
        // The result order follows the container name iteration and then HashMap key order, which
        // is unspecified. No containers gives an empty array.
        List result = new ArrayList(0);
        HashMap components;
        Iterator it = (super.getContainerBeanNames()).iterator();
        while ( it.hasNext() )
        {
            String containerName = (String)it.next();
            components = getDeployedComponents(containerName);
            for ( Iterator it2 = components.keySet().iterator(); it2.hasNext(); )
            {
                String key = (String)it2.next();
                result.add(key);
            }
        }
        return (String[])result.toArray( new String[] {} );
    }
    
    public String[] getContainersRuntimeIDs() throws MgmtException
    {
        List result = new ArrayList(0);
        Iterator it = (super.getContainerBeanNames()).iterator();
        while ( it.hasNext() )
        {
            String containerName = (String)it.next();
            IContainerBean containerEntry = (IContainerBean)super.getContainerBean(containerName);
            StringBuffer runtimeID = new StringBuffer( 32 );
            // Gives "D.C" for domain "D" and container "C", without the ":ID=" suffix that
            // component IDs carry.
            runtimeID.append( getDomain() );
            runtimeID.append( '.' );
            runtimeID.append( containerEntry.getContainerName() );
            String runtimeIDString = runtimeID.toString();
            result.add(runtimeIDString);
        }
        
        return (String[])result.toArray( new String[] {} );
    }
    
    /**
     * Save a container considering fault tolerance primary/backup separation
     */
    public void saveContainerBean( IContainerBean containerBean ) throws MgmtException
    {
        if( !containerBean.isFaultTolerant() )
        {
            saveBean( containerBean );
        }
        else
        {
            // The role must be non-null here, since equals is called on it, and the comparison
            // with "PRIMARY" and "BACKUP" is case-sensitive.
            final String role = containerBean.getFaultToleranceParameters().getFaultToleranceRole();
            if( role.equals( "PRIMARY" ))
            {
                // The primary and the peer bean it references are passed to one saveBeans call, so
                // both are written together.
                saveBeans( new IMgmtBeanBase[] { 
                        containerBean, 
                        containerBean.getFaultToleranceParameters().getFaultTolerancePeerRef()
                        } );
            }
            
            if( role.equals( "BACKUP" ))
            {
                // A backup is saved alone and its primary peer is not written.
                saveBean( containerBean );
            }
        }
    }
}
