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
 * Administrative view of the directory service. Write operations take an IDeltaView and throw
 * VersionOutofSyncException when that view is behind the service, so callers must refresh the view
 * and retry.
 */
public interface IDirectoryAdminService extends IDirectoryAdminNotifications, IBlobSource {
    /**
     * Return the version of the DS
     * @returns the version of the DS
     */
    public int getDirectoryServiceVersion();

    /**
     * Return the full release of the DS
     * @returns the full release version of the DS
     */
    public String getDirectoryServiceReleaseVersion();

    /**
     * Return the domain of the DS
     * @return domain
     */
    public String getDomain();

    /**
     * Reads the DS cache and returns the cached contents as a view.
     * @return the view
     * @throws DirectoryServiceException
     */
    public IView getView() throws DirectoryServiceException;

    /**
     * Perform actions on DS cache and underlying DB in synchronized mode.
     * This will make sure that the deltas are synchronized with the DS cache contents.
     */
    public IView setView(IDeltaView deltaView) throws DirectoryServiceException, VersionOutofSyncException;

    /**
     * Setview with a NextVersionToken rather than the IView being returned
     * @param deltaView
     * @return the NextVersionToken
     * @throws DirectoryServiceException
     * @throws VersionOutofSyncException
     */
    public INextVersionToken setViewGetToken(IDeltaView deltaView) throws DirectoryServiceException, VersionOutofSyncException;

    /**
     * Reads the DS cache and returns the element.
     * @param path the path to the element to retrieve
     * @param includeBlobs if true, retrieve high-volume data if available
     * @throws DirectoryServiceException
     */
    public IDirElement getElement(String path, boolean includeBlobs) throws DirectoryServiceException;

    /**
     *  Reads the DS and return the element if it has been updated.
     *  @param  timestamp   timestamp to compare against
     *  @param  path            path to the element to retrieve
     *  @param  id  An IElementIdentity used as a callback; the server may populate its changed
     *              element when there is no update to return.
     *  @return Will be null if there was no update to the element, otherwise returns the element with the path @a path
     *  @throws DirectoryServiceException
     */
    public IDirElement[] getElementIfUpdated(long timestamp, String path, IElementIdentity id) throws DirectoryServiceException;
    
    /**
     * Reads the DS cache and returns the element.
     * @param path the path to the element to retrieve
     * @param includeChildren include child elements if true
     * @param includeBlobs if true, retrieve high-volume data if available
     * @throws DirectoryServiceException
     */
    public IDirElement getElement(String path, boolean includeChildren, boolean includeBlobs) throws DirectoryServiceException;

    /**
     * Retrieves elements from the directory service configuration based on the specified query.
     * @param query the query to use for select criteria
     * @param includeChildren include child elements if true
     * @param includeBlobs include high-volume data if true
     * @return the array of elements that match the query
     * @throws DirectoryServiceException if there is an error
     */
    public IDirElement[] getElements( Query query, boolean includeChildren, boolean includeBlobs ) throws DirectoryServiceException;

    /**
     * Retrieves elements from the directory service configuration based on the specified query.
     * @param query the query to use for select criteria
     * @param includeBlobs include high-volume data if true
     * @return the array of elements that match the query
     * @throws DirectoryServiceException if there is an error
     */
    public IDirElement[] getElements( Query query, boolean includeBlobs ) throws DirectoryServiceException;

    /**
     * Returns an IIdentity object with all metadata for the DS element.
     * @param path the path to the element
     * @throws DirectoryServiceException
     */
    public IIdentity getIdentity(String path) throws DirectoryServiceException;

    /**
     * Return an IIdentity object for the element, checking aliases
     */
    public IIdentity lookupIdentity(java.lang.String path) throws DirectoryServiceException;

    /**
     * Returns an array of elements and all their child elements in the specified
     * folder.
     * @param path the path to element to retrieve
     * @param includeBlobs if true, retrieve high-volume data if available
     * @throws DirectoryServiceException
     */
    public IDirElement[] getAllElements(String path, boolean includeBlobs) throws DirectoryServiceException;

    /**
     * Returns an array of elements and all their child elements starting at the
     * specified path.
     * @param path the pathname of the element
     * @param includeBlobs if true, retrieve high-volume data if available
     * @return an array of elements
     * @throws DirectoryServiceException
     */
    public IDirElement[] getAllElementsCompressed(String path, boolean includeBlobs) throws DirectoryServiceException;

    /**
     * Returns an array of IIdentity objects with all metadata for the specified
     * DS.
     * @param path the path to the directory
     * @throws DirectoryServiceException
     */
    public IIdentity[] listAll(String path) throws DirectoryServiceException;

    /**
     * Returns an array of IDirIdentity objects in the specified directory.
     * @param path the path to the directory
     * @throws DirectoryServiceException
     */
    public IDirIdentity[] listDirectories(String path) throws DirectoryServiceException;

    /**
     * Returns an array of IElementIdentity objects in the specified directory.
     * @param path the path to the directory
     * @throws DirectoryServiceException
     */
    public IElementIdentity[] listElements(String path) throws DirectoryServiceException;

    /**
     * Deletes the specified DS element.
     * @param path the path to the element
     * @param deltaView
     * @throws DirectoryServiceException
     */
    public IElementIdentity deleteElement(String path, IDeltaView deltaView) throws DirectoryServiceException, VersionOutofSyncException;

    /**
     * Creates the specified directory.
     * @param path the path to the directory
     * @throws DirectoryServiceException
     */
    public void createDirectory(String path) throws DirectoryServiceException;

    /**
     * Deletes the specified directory.
     * @param path the path to the directory
     * @throws DirectoryServiceException
     */
    public void deleteDirectory(String path) throws DirectoryServiceException;
    
    /**
     * Deletes the specified directory.
     * @param path the path to the directory
     * @param deltaView
     * @throws DirectoryServiceException
     */
    public void deleteDirectory(String path, IDeltaView deltaView) throws DirectoryServiceException;

    /**
     * Creates the element at the specified path.
     * @param elt the element to be set
     * @param deltaView
     * @return NextVersionToken
     * @throws DirectoryServiceException
     */
    public INextVersionToken setElement(IBasicElement elt, IDeltaView deltaView) throws DirectoryServiceException, VersionOutofSyncException;

    /**
     * Creates the elements at the specified path
     * @param elts the elements to set
     * @param paths the path to assign to each element (must align by index to elts argument)
     * @param deltaView delta view to modify the elements in
     * @return a NextVersionToken for the DeltaView
     * @throws DirectoryServiceException
     * @throws VersionOutofSyncException if the deltaview is below the DS view
     */
    public INextVersionToken setElements(IBasicElement[] elts, String[] paths, IDeltaView deltaView) throws DirectoryServiceException, VersionOutofSyncException;

    /**
     * Clones the source element. This API can clone between 
     * blueprints and deployments.
     * @param src the source path
     * @param dst the destination path
     * @param deltaView the DeltaView
     * @throws DirectoryServiceException
     */
    public IDirElement cloneElement(String src, String dst, IDeltaView deltaView) throws DirectoryServiceException, VersionOutofSyncException;

    /**
     * Clones the source element. This API can clone between 
     * blueprints and deployments.
     * @param src the source element
     * @param dst the destination path
     * @param deltaView the DeltaView
     * @throws DirectoryServiceException
     */
    public IDirElement cloneElement(IBasicElement src, String dst, IDeltaView deltaView) throws DirectoryServiceException, VersionOutofSyncException;
    
    /**
     * Clones the source element. This API can clone between 
     * blueprints and deployments.
     * @param src the source path
     * @param dst the destination path
     * @param includeBlobs: the flag to indicate whether the blobs should be cloned as well
     * @param deltaView the DeltaView
     * @throws DirectoryServiceException
     */
    public IDirElement cloneElement(String src, String dst, boolean includeBlobs, IDeltaView deltaView) throws DirectoryServiceException, VersionOutofSyncException;

    /**
     * Clones the source element. This API can clone between 
     * blueprints and deployments.
     * @param src the source element
     * @param dst the destination path
     * @param includeBlobs: the flag to indicate whether the blobs should be cloned as well
     * @param deltaView the DeltaView
     * @throws DirectoryServiceException
     */
    public IDirElement cloneElement(IBasicElement src, String dst, boolean includeBlobs, IDeltaView deltaView) throws DirectoryServiceException, VersionOutofSyncException;

    /**
     * Exports the element at the specified path to XML.
     * @param path the path to export
     * @return xml
     * @throws DirectoryServiceException
     */
    public String exportElementToXML(String path) throws DirectoryServiceException;

    /**
     * Exports the element to an XML string under the root attribute.
     * @param filePath
     * @return the XML string
     * @throws DirectoryServiceException
     */
    public String exportDSBootFileString(String filePath) throws DirectoryServiceException;

    /**
     * Exports the given path and all related dirs and files to an XML string.
     * @param path
     * @return xml string
     * @throws DirectoryServiceException
     */
    public String exportDirectoryToXML(String path) throws DirectoryServiceException;

    /**
     * Dumps the contents of the DS to XML.
     */
    public void dumpContentsToXML();

    /**
     * Imports the element from XML.
     * @param xml the XML to import
     * @throws DirectoryServiceException
     * @throws InvalidXMLException
     */
    public void importFromXML(String xml) throws DirectoryServiceException, InvalidXMLException;

    /**
     * Give a blob to an element. Generates an id for the blob
     * object and modify the element's attribute with it. 
     * @param inputStream the data source
     * @param baseElt the element to attach-to
     * @throws DirectoryServiceException in case of error like
     * the element is not an BlobContainer
     */
    public void attachBlob(IBasicElement baseElt, InputStream inputStream, IDeltaView deltaView) throws DirectoryServiceException, VersionOutofSyncException;

    /**
     * Give a blob to an element. Generates an id for the blob
     * object and modify the element's attribute with it. 
     * @param data the data source
     * @param baseElt the element to attach-to
     * @throws DirectoryServiceException in case of error like
     * the element is not an BlobContainer
     */
    public void attachBlob(IBasicElement baseElt, byte[] data, IDeltaView deltaView) throws DirectoryServiceException, VersionOutofSyncException;

    /**
     * Returns a copy of the blob contained by the specified
     * element. 
     * @param path the path to the element
     * @param copy true=copy blob data into new blob, false=reference original blob
     * @throws DirectoryServiceException
     */
    public IBlob getBlob(String path, boolean copy) throws DirectoryServiceException;

    /**
     * Removes the blob associated with the BlobID Attribute of the element
     * @param en the Element containing the blob
     * @param deltaView the DeltaView
     * @throws DirectoryServiceException
     */
    public void detachBlob(final IDeltaDirElement en, IDeltaView deltaView) throws DirectoryServiceException, VersionOutofSyncException;

    /**
     * Subclass an element.
     * @param baseElt the element to be subclassed.
     * @param path the path of where to store the subclassed element.
     * @param deltaView the DeltaView.
     * @return the subclassed element
     * @throws DirectoryServiceException
     */
    public IDirElement subclassElement(IBasicElement baseElt, String path, IDeltaView deltaView) throws DirectoryServiceException, VersionOutofSyncException;

    /**
     * Unsubclass an element.
     * @param path the path of the superclass.
     * @param deltaView the DeltaView
     * @throws DirectoryServiceException
     */
    public void unSubclassElement(String path, IDeltaView deltaView) throws DirectoryServiceException, VersionOutofSyncException;

    /**
     * Sets the release version of the element.
     * @param path the path of the element.
     * @param releaseVersion the new version to set.
     * @throws DirectoryServiceException
     */
    public void setElementReleaseVersion(String path, String releaseVersion) throws DirectoryServiceException;

    /**
     * Retrieves a list of all ManagementConfiguration SPI providers in other domains
     * available to the DS.
     */
    public String[] listExternalDomainWithManagementSPI() throws DirectoryServiceException;

    /**
     * causes a reload of the specific external domain that has a ManagementConfiguration SPI 
     * provider.
     */
    public Boolean reloadExternalAuthenticationDomain(String domainName) throws DirectoryServiceException;

    /**
     * performs any upgrade of DS data
     * @param dataDirectory
     * @param confDirectory
     * @throws DirectoryServiceException
     */
    public void upgrade5to6(String dataDirectory, String confDirectory) throws DirectoryServiceException;

    /**
     * Returns an array of elements and all their child elements that
     * have any alias that matches any object in logicalNames...
     * @param logicalNames the logical names to match
     * @throws DirectoryServiceException
     */
    public IElement[] getElementsByLogicalNames(String[] logicalNames)
        throws DirectoryServiceException;

    /**
     * Get the first Blob that is found with any name that matches the logical name
     * @param logicalName
     * @return the blob, or null if none found
     * @throws DirectoryServiceException
     */
    public IBlob getBlobByLogicalName(String logicalName)
        throws DirectoryServiceException;

    
    /**
     * Variant of the one-argument lookup that also takes a name to narrow which blob with that
     * logical name is returned.
     */
    public IBlob getBlobByLogicalName(String logicalName, String name)
        throws DirectoryServiceException;
    
    /**
     * Command to start the DSI Backup
     * @param dsLocation    The location where the DSI storage components should be stored
     * @throws DirectoryServiceException
     */
    public void startBackup(String dsLocation, boolean eltLocation)
        throws DirectoryServiceException;

    /**
     * Get the status of the DSI Backup
     * @return the backup status
     * @throws DirectoryServiceException
     */
    public IBackupStatus getBackupStatus()
        throws DirectoryServiceException;
        
}
