package com.bradetec.mf.common;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.dirconfig.InvalidXMLException;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.runtime.IBackupStatus;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.common.view.IView;

import java.io.InputStream;

/**
 * Provides the capability to perform directory operations on a
 * Directory Manager.
 * 
 *
 */
public interface IDirectoryAdminService extends IDirectoryAdminNotifications, IBlobSource
{  
    /**
     * Invoked to determine what version of service the administration is talking with. This matters
     * when one attempts to upload files, execute commands or do other newer operations. 
     * @return An integer encoded such that the minor and major version numbers of the service are
     * available.
     */
    int getDirectoryServiceVersion();

    /**
     * Invoked to get the Release Version information of the Directory Service. 
     * <code>getDirectoryServiceVersion()</code> provides same info in an encoded short. 
     * @return Release Version info as 3.6.2, 6.1 etc 
     */    
    String getDirectoryServiceReleaseVersion();
    
    /**
     * Get the domain name of the Directory Service.
     * @return Domain name
     */
    String getDomain();

    
    /**
     * Get a snapshot view.
     * @return A view containing all elements and blobs known to the Directory Manager.
     * @throws DirectoryServiceException
     */
    IView getView() 
        throws DirectoryServiceException;

    /**
     * Send a delta view consisting of only the differences to apply to the current live view.
     * @param deltaView Delta view containing just the differences to be applied to the view in the directory
     * @return A new version of the live view.
     * @throws DirectoryServiceException Either the directory data or the server was in an invalid state for
     * the desired operation. 
     * @throws VersionOutofSyncException The version of the regConfiguration on the client side does nto match 
     * that of the server. 
     */
    IView setView( IDeltaView deltaView )
        throws DirectoryServiceException, VersionOutofSyncException;
     
    /**
     * Send a delta view consisting of only the differences to apply to the current live view.
     * @param deltaView  Delta view containing just the differences to be applied to the view in the directory
     * @return The next version token for the new regConfiguration is returned.
     * @throws DirectoryServiceException Either the directory data or the server was in an invalid state for
     * the desired operation. 
     * @throws VersionOutofSyncException The version of the regConfiguration on the client side does nto match 
     * that of the server.
     */    
    INextVersionToken setViewGetToken( IDeltaView deltaView )
        throws DirectoryServiceException, VersionOutofSyncException;

    /**
     * Get an element along with its children.
     * @param name Name of element in canonical form to location in the namespace.<br>e.g.,  [ServiceName/SubscriptionName | SubscriptionName |]<br>
     * Note that for SubscriptionName only name of form /ServicesConfig/*Config, such as /BrokerConfig/* are requested.
     * @param mustLiveInBumbPair Indicates whether or not name should be closed range (<code>true</code>)
     * or open range (<code>false</code>). In open range, the actual element name
     * could have additional characters after the last node name in 'name'
     * whereas in a closed range, '.' and '|' must follow ServicesConfig|SubscriptionName.<br>
     * E.g. if name = "Colid" and mustLiveInBumpPair == true, then "Colid" must exist in the directory.
     * If mustLiveInBumpPair == false, then "Colid", "Colider","Colide2","Collider" 
     *  could be returned.
     * @return A copy of the named element along with all of its children.
     * @throws DirectoryServiceException
     */
    IDirElement getElement( String name, boolean mustLiveInBumbPair )
        throws DirectoryServiceException;

    /**
     * This method can be used by caching admins to reduce the amount of data that needs to be transferred.
     * @param version Version of the element in cache, null means not cached and always return the element
     * @param name Name of element in canonical form to location in the namespace.<br>e.g.,  [ServiceName/SubscriptionName | SubscriptionName |]<br>
     * Note that for SubscriptionName only name of form /ServicesConfig/*Config, such as /BrokerConfig/* are requested.
     * @param owner owner which version is used
     * @return If version is current, then DirElement array has 3 elements: owner, element, and ".". If out of date, then the array has 2 elements: element and ".". If not exist, return null.
     * @throws DirectoryServiceException
     */
    IDirElement[] getElementIfUpdated( long version, String name, IElementIdentity owner )
        throws DirectoryServiceException;
    
    /**
     * Get an element, optionally creating it if it does not exist.
     * @param name Name of element in canonical form to location in the namespace.<br>e.g.,  /ServicesConfig/BrokerConfig/*.<br>
     * @param mustLiveInBumpPair Indicates whether or not name should be closed range
     * @param createIfNotExist if true, the element is created when it does not exist
     * @throws DirectoryServiceException
     */
    IDirElement getElement( String name, boolean mustLiveInBumpPair, boolean createIfNotExist )
        throws DirectoryServiceException;
    
    /**
     * Returns the elements that match the query. The two flags control whether elements are
     * created from legacy data and whether missing elements are created.
     */
    IDirElement[] getElements( Query query, boolean createFromLegacy, boolean createIfNotExists )
        throws DirectoryServiceException;
    
    /**
     * Same query form as the method above, but without the legacy-creation flag.
     */
    IDirElement[] getElements( Query query, boolean createIfNotExists )
        throws DirectoryServiceException;

    /**
     * Get the identity for the specified name.
     * 
     * @param name Name specified with join segments
     * @return the identity of the name
     * @throws DirectoryServiceException
     */
    IIdentity getIdentity( String name )
        throws DirectoryServiceException;
    
    /**
     * Get all directories and the leaf elements along with their children from the specified directory.
     * @param bump Indicates whether or not name should be closed range (<code>true</code>)
     * or open range (<code>false</code>). In open range, the actual element name
     * could have additional characters after the last node name in 'name'
     * whereas in a closed range, '.' and '|' must follow ServicesConfig|SubscriptionName.<br>
     * Example if
     * bump = true, and name = "/ServicesConfig/BrokerConfig".
     * bump = false, and name = "ServicesConfig/BrokerConfig".
     * 
     * @param name
     * @return IDirElement[]
     * @throws DirectoryServiceException
     */
    IDirElement[] getAllElements( String name, boolean bump )
        throws DirectoryServiceException;
    
    /**
     * Get all directories and element names directly from the specified directory.
     * @param name
     * @return IIdentity[]
     * @throws DirectoryServiceException
     */
    IIdentity[] listAll( String name )
        throws DirectoryServiceException;
    
    /**
     * Get all directories directly from the specified name.
     * @param name
     * @return IDirIdentity[]
     * @throws DirectoryServiceException
     */
    IDirIdentity[] listDirectories( String name )
        throws DirectoryServiceException;
    
    /**
     * Get all elements directly from the specified name.
     * @param name
     * @return IElementIdentity[]
     * @throws DirectoryServiceException
     */
    IElementIdentity[] listElements( String name )
        throws DirectoryServiceException;
    
    /**
     * operates regardless of the locks and synchronizes on the directory
     * @param name
     * @param delta
     */
    IElementIdentity deleteElement( String name, IDeltaView delta )
        throws DirectoryServiceException, VersionOutofSyncException;
    
    /**
     * operates regardless of the locks and synchronizes on the directory
     * @param name
     */
    void createDirectory( String name )
        throws DirectoryServiceException;
    
    /**
     * operates regardless of the locks and synchronizes on the directory
     * @param name
     */
    void deleteDirectory( String name )
        throws DirectoryServiceException;
    
    /**
     * operates regardless of the locks and synchronizes on the directory
     * @param name
     * @param delta
     */
    void deleteDirectory( String name, IDeltaView delta )
        throws DirectoryServiceException;
    
    /**
     * Set the value of an element.
     * @param element element with values to be set
     * @param delta
     */
    INextVersionToken setElement( IBasicElement element, IDeltaView delta )
        throws DirectoryServiceException, VersionOutofSyncException;
    
    /**
     * 
     * @param elements
     * @param names
     * @param delta
     * @throws DirectoryServiceException
     * @throws VersionOutofSyncException
     */
    INextVersionToken setElements( IBasicElement[] elements, String[] names, IDeltaView delta )
    	throws DirectoryServiceException, VersionOutofSyncException;

    /**
     * clones all the data from a source element to a target element
     * @param src source element to be cloned
     * @param dst destination element name, relative to dirConfiguration
     * @param delta the delta to be added to dirconfiguration
     * @return the cloned Element
     * @throws DirectoryServiceException
     * @throws VersionOutofSyncException
     */
    IDirElement cloneElement( IBasicElement src, String dst, IDeltaView delta )
        throws DirectoryServiceException, VersionOutofSyncException;
    
    /**
     * Copies the element stored under srcName to dstName. Any resulting updates are collected in
     * the delta view.
     */
    IDirElement cloneElement( String srcName, String dstName, IDeltaView delta )
        throws DirectoryServiceException, VersionOutofSyncException;

    /**
     * isBasicCopy selects the copy mode. Its effect is decided by the implementation and is not
     * described here.
     */
    IDirElement cloneElement( IBasicElement src, String dst, boolean isBasicCopy, IDeltaView delta )
        throws DirectoryServiceException, VersionOutofSyncException;
    
    /**
     * Combines the two variants above: the source is given by name, and the copy mode is chosen
     * with isBasicCopy.
     */
    IDirElement cloneElement( String srcName, String dstName, boolean isBasicCopy, IDeltaView delta )
        throws DirectoryServiceException, VersionOutofSyncException;

    
    /**
     * return the XML represented by the element.
     * @param name
     * @throws DirectoryServiceException
     */
    String exportElementToXML( String name )
        throws DirectoryServiceException;

    /**
     * return the XML represented by the element.
     * @param name
     * @throws DirectoryServiceException
     */
    String exportDSBootFileString( String name )
        throws DirectoryServiceException;
    
    /**
     * return the XML represented by the directory.
     * @param name
     * @throws DirectoryServiceException
     */
    String exportDirectoryToXML( String name )
        throws DirectoryServiceException;
    
    /**
     * present for debugging
     */
    void dumpContentsToXML();
    
    /**
     * takes an XML string representation an verifies the XML matches the XSD. The
     * XML content is placed into the directory. The XML is validated using the SchemaValidator
     * @param contents
     * @throws InvalidXMLException
     * @throws DirectoryServiceException
     */
    void importFromXML( String contents )
        throws DirectoryServiceException, InvalidXMLException;
    
    /**
     * Attach a blob to an element.
     * @param element Element to which to read attach blob.
     * @param data Input stream supplier.
     * @param delta Delta in which to place any updates to the element
     */
    void attachBlob( IBasicElement element, InputStream data, IDeltaView delta ) 
        throws DirectoryServiceException, VersionOutofSyncException;
       
    /**
     * Attach a blob to an element.
     * @param element Element to which to read attach blob.
     * @param data
     * @param delta Delta in which to place any updates to the element
     */
    void attachBlob( IBasicElement element, byte[] data, IDeltaView delta )
        throws DirectoryServiceException, VersionOutofSyncException;

    /**
     * Returns the blob component for the element.  The blob represents
     * a binary field of data that is assigned to the dir element.
     * @param name Name of the element that has the blob after the call has returned.
     * @return Blob
     */
    IBlob getBlob( String name, boolean isExactName )
        throws DirectoryServiceException;

    /**
     * Removes the blob component from the element.
     * @param element Element which is to have its blob removed.
     * @param delta Collects any delta changes needed to be put down into the Directory Service
     */    
    void detachBlob( IDeltaDirElement element, IDeltaView delta )
        throws DirectoryServiceException, VersionOutofSyncException;

    /**
     * Creates newName as a subclass of subclassee. Any updates are recorded in the delta.
     */
    IDirElement subclassElement( IBasicElement subclassee, String newName, IDeltaView delta )
        throws DirectoryServiceException, VersionOutofSyncException;

    /**
     * Reverses subclassElement for the named element. Any updates are recorded in the delta.
     */
    void unSubclassElement( String name, IDeltaView delta )
        throws DirectoryServiceException, VersionOutofSyncException;

    /**
     * Records a release version string on the named element.
     */
    void setElementReleaseVersion(String name, String releaseVersion) throws DirectoryServiceException;

    /**
     * Lists external domains that provide a management SPI.
     */
    String[] listExternalDomainWithManagementSPI()
        throws DirectoryServiceException;

    /**
     * Returns a Boolean object rather than a primitive boolean, so callers should allow for a null
     * result.
     */
    Boolean reloadExternalAuthenticationDomain(String domain)
        throws DirectoryServiceException;
    
    /**
     * The from and to arguments are passed through unchanged to the directory for the upgrade.
     */
    void upgrade5to6( String from, String to)
    	throws DirectoryServiceException;

    /**
     * Resolves each logical name to an element, using the order of the input array.
     */
    IElement[] getElementsByLogicalNames( String[] logicalNames ) 
        throws DirectoryServiceException;

    /**
     * defaultRole is used when resolving a blob by logical name. The single-argument overload
     * below omits it.
     */
    IBlob getBlobByLogicalName( String logicalName, String defaultRole ) 
        throws DirectoryServiceException;

    /**
     * Same lookup as above, without a default role.
     */
    IBlob getBlobByLogicalName( String logicalName ) 
        throws DirectoryServiceException;

    /**
     * Starts a backup procedure
     * @param relativeBackupPath specified how the archive is relative to the working directory
     * @param blocking indicates whether to wait for backup to finish
     * @throws DirectoryServiceException
     */
    void startBackup( String relativeBackupPath, boolean blocking ) throws DirectoryServiceException;
    
    /**
     * gets the status of the backup, only useful is not blocking
     * @throws DirectoryServiceException
     */
    IBackupStatus getBackupStatus() throws DirectoryServiceException;
}
