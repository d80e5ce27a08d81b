/*
 * Opens a Directory Service from a boot-configuration file and exports its whole tree as XML,
 * written to a file when one is named. It optionally copies every stored blob into
 * <dir>/<domain>_files, then reports the elements listed in PSEStorage's static corrupt-id map.
 * dumpBlobs skips those corrupt ids. reportCorrupt prints each one with its stack trace and the
 * elements whose exported XML mentions it. The process ends through System.exit, with status 0
 * after a successful dump and 1 after a usage error or an exception.
 */
package com.bradetec.mf.framework.directory;

import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.agent.ContainerUtil;
import com.bradetec.mf.framework.directory.storage.pse.PSEStorage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Dumps configuration from the Directory Service to a XML file and the files stored
 * in the Directory Service to a filesystem directory.
 * 
 */
public final class DirectoryDump
{

    /**
     * Opened by createDSInstance and closed in the constructor's finally block; it is also used by
     * dumpBlobs and by the logical-id lookups during reporting.
     */
    private IDirectoryService m_ds;
    private static final String FILES_DUMP_SUFFIX = "_files";

    public static void main( String[] args ) throws Exception
    {
        // Fewer than two arguments, or a leading "?", prints usage, which itself exits with status
        // 1, so the dump is never attempted.
        if ( args.length < 2 || args[0].equals( "?" ) )
        {
            printUsage();
        }

        try
        {
            // Set to "true" before any Directory Service is created here.
            System.setProperty( "DSDUMP", "true" );
            new DirectoryDump( args );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            // Any exception from the dump ends the process with status 1 after printing the stack
            // trace.
            System.exit( 1 );
        }
    }

    private DirectoryDump( String[] args ) throws Exception
    {
        try
        {
            m_ds = createDSInstance( args[0] );

            boolean findBlobsDir = false;
            String dumpFile = null;
            String blobsDir = null;
            File blobsDirFile = null;

            // After the config argument, "-files" makes the next argument the blob directory and
            // any other argument becomes the XML output file, with the last one winning. For
            // example, ds.xml out.xml -files /tmp gives out.xml and /tmp, while a trailing
            // "-files" leaves no blob directory.
            for ( int i = 1; i < args.length; i++ )
            {
                if ( findBlobsDir )
                {
                    findBlobsDir = false;
                    blobsDir = args[i];
                }
                else if ( args[i].equals( "-files" ) )
                {
                    findBlobsDir = true;
                }
                else
                {
                    dumpFile = args[i];
                }
            }

            if ( blobsDir != null )
            {
                blobsDirFile = new File( blobsDir );
                // The parent directory must exist but the <domain>_files subdirectory must not, so
                // an earlier dump is never written into.
                if ( !blobsDirFile.exists() )
                {
                    throw new DirectoryServiceException( "Directory " + blobsDir + " doesn't exist" );
                }
                blobsDirFile = new File( blobsDir, m_ds.getDomain() + FILES_DUMP_SUFFIX );
                if ( blobsDirFile.exists() )
                {
                    throw new DirectoryServiceException( "Directory " + blobsDirFile.getCanonicalPath() + " already exists. Please remove the directory "
                            + blobsDirFile.getName() + " and try again" );
                }
            }

            // The export runs even without an output file, because reportCorrupt searches this XML
            // for references.
            String contents = m_ds.exportDirectoryToXML( "/" );

            if ( dumpFile != null )
            {
                System.out.println( "Dumping configurations:" );
                dumpXMLStringToFile( contents, dumpFile );
                System.out.println( "Done." );
            }

            if ( blobsDirFile != null )
            {
                System.out.println( "Dumping files:" );
                dumpBlobs( blobsDirFile, "/" );
                System.out.println( "Done." );
            }

            reportCorrupt( contents );

        }
        finally
        {
            // The service is closed before the System.exit(0) below, and also when the dump
            // throws.
            if ( m_ds != null )
            {
                m_ds.close();
            }
        }
        System.exit( 0 );
    }

    private static void printUsage()
    {
        System.out.println();
        System.out.println( "Usage: com.bradetec.mf.framework.directory.storage.DirectoryDump <ds.xml> <out.xml> -files <files_directory>" );
        System.out.println();
        System.out.println( "Where: <ds.xml>          Directory Service configuration." );
        System.out.println( "       <out.xml>         The Directory Service content in XML format." );
        System.out.println( "       <files_directory> The directory to write the files stored in the Directory Service. " );
        System.out.println( "                         This utility creates the <domain_name>" + FILES_DUMP_SUFFIX + " subdirectory to dump the files into." );
        System.exit( 1 );
    }

    private void dumpXMLStringToFile( String xmlString, String dumpFilename ) throws Exception
    {

        FileOutputStream fos = new FileOutputStream( dumpFilename );
        // getBytes encodes with the platform default charset.
        fos.write( xmlString.getBytes() );
        fos.close();

    }

    private void dumpBlobs( File blobDirectory, String dsDir ) throws Exception
    {
        // This walk is recursive: directory identities are walked by their full name, and every
        // other name serves as both the blob key and the relative output path.
        IIdentity[] elIds = m_ds.listAll( dsDir );

        for ( int i = 0; i < elIds.length; i++ )
        {
            if ( elIds[i] instanceof IDirIdentity )
            {
                dumpBlobs( blobDirectory, elIds[i].getName() );
            }
            else
            {
                String blobName = elIds[i].getName();

                // if the element was found to be corrupt then don't
                // try and obtain the blob
                if ( PSEStorage.hasCorruptElements() && PSEStorage.getCorruptIds().keySet().contains( blobName ) )
                {
                    continue;
                }

                IBlob blob = m_ds.getBlob( blobName, false );

                if ( blob == null )
                {
                    continue;
                }

                if ( blob.getBlobStream() != null )
                {
                    // Parent directories come from the name up to its last separator, so "/a/b/c"
                    // creates blobDirectory/a/b and writes blobDirectory/a/b/c.
                    File dumpBlobDir = new File( blobDirectory, blobName.substring( 0, blobName.lastIndexOf( DSComponent.MF_DIR_SEPARATOR_STRING ) ) );
                    dumpBlobDir.mkdirs();
                    File dumpBlobFile = new File( blobDirectory, blobName );
                    FileOutputStream dumpStream = new FileOutputStream( dumpBlobFile );
                    InputStream blobStream = blob.getBlobStream();

                    // The copy moves one byte at a time through a 1,000,000-byte buffer on each
                    // side.
                    BufferedOutputStream bufOut = new BufferedOutputStream( dumpStream, 1000000 );
                    BufferedInputStream bufIn = new BufferedInputStream( blobStream, 1000000 );
                    int byteRead = bufIn.read();

                    while ( byteRead != -1 )
                    {
                        bufOut.write( byteRead );
                        byteRead = bufIn.read();
                    }
                    blobStream.close();
                    bufOut.close();
                }

            }
        }
    }

    @SuppressWarnings( "deprecation" )
    private IDirectoryService createDSInstance( String dsXMLFile ) throws Exception
    {
        // Configurations are imported with IContainer.PASSWORD. If several are of type
        // MF_DIRECTORY_SERVICE or MF_BACKUP_DIRECTORY_SERVICE, the last one found is used.
        IElement[] dsConfigs = ContainerUtil.importConfigurations( new File( dsXMLFile ), IContainer.PASSWORD );
        IDirElement dsConfig = null;
        for ( int i = 0; i < dsConfigs.length; i++ )
        {
            String elType = dsConfigs[i].getIdentity().getType();
            if ( elType.equals( "MF_DIRECTORY_SERVICE" ) || elType.equals( "MF_BACKUP_DIRECTORY_SERVICE" ) )
            {
                dsConfig = ( IDirElement )dsConfigs[i];
            }
        }
        if ( dsConfig == null )
            throw new Exception( "File " + dsXMLFile + " does not contain valid Directory Service boot information" );

        IAttributeSet dsAttributes = dsConfig.getAttributes();
        // The top-level HOST_DIRECTORY is passed on as HOST_DIRECTORY_ATTRIBUTE, separate from the
        // HOST_DIRECTORY nested in FILE_SYSTEM_STORAGE, which becomes FS_HOST_DIRECTORY_ATTRIBUTE.
        String hostDir = ( String )dsAttributes.getAttribute( "HOST_DIRECTORY" );
        // If there is no domain name specified then use the default
        String domainName = ( String )dsAttributes.getAttribute( "DOMAIN_NAME" );
        if ( domainName == null )
        {
            domainName = "Domain1";
        }
        Object tmp = dsAttributes.getAttribute( "FILE_SYSTEM_STORAGE" );

        if ( domainName == null || tmp == null )
        {
            throw new MFRuntimeException( "Bad Directory Service Configuration - must contain DOMAIN_NAME and FILE_SYSTEM_STORAGE." );
        }

        if ( ! ( tmp instanceof IAttributeSet ) )
        {
            throw new MFRuntimeException( "Bad Directory Service Configuration - FILE_SYSTEM_STORAGE must be an attribute set." );
        }

        IAttributeSet fsStorage = ( IAttributeSet )tmp;
        // Get the HOST_DIRECTORY - this is the depricated value
        // if it exists we need to grab it and store it in a different key value
        String hostDirDepricated = ( String )fsStorage.getAttribute( "HOST_DIRECTORY" );
        String password = ( String )fsStorage.getAttribute( "PASSWORD" );
        Hashtable directoryEnv = new Hashtable();
        // The storage type is always PSE. Each optional entry is added only when present, and the
        // password only when it is non-empty.
        directoryEnv.put( "STORAGE_TYPE_ATTRIBUTE", "PSE_STORAGE" );
        if ( hostDirDepricated != null )
        {
            directoryEnv.put( "FS_HOST_DIRECTORY_ATTRIBUTE", hostDirDepricated );
        }
        if ( hostDir != null )
        {
            directoryEnv.put( "HOST_DIRECTORY_ATTRIBUTE", hostDir );
        }
        if ( password != null && password.length() != 0 )
        {
            directoryEnv.put( "PASSWORD", password );
        }

        DirectoryServiceFactory factory = new DirectoryServiceFactory( directoryEnv );
        return factory.createDirectoryService( domainName );
    }

    private void reportCorrupt( String dumpedXml )
    {
        if ( PSEStorage.hasCorruptElements() )
        {
            // Keys are element ids, and each value is an Object[] holding a message and a
            // StackTraceElement[], as read by printStackTrace.
            HashMap corruptData = PSEStorage.getCorruptIds();
            boolean idCacheCorrupt = corruptData.containsKey( "/_MFSystem/idcache" );
            // There are two outcomes. If only the id cache is corrupt, just the recreation note is
            // printed. Otherwise every other id is printed as a numbered problem, followed by an
            // extra note when the id cache was corrupt as well.
            boolean onlyIdCacheIsCorrupt = idCacheCorrupt && corruptData.size() == 1;
            // dont print problem information if the only problem is that the idcache is corrupt
            System.out.println();
            if ( !onlyIdCacheIsCorrupt )
            {
                int problemIndex = 0;
                System.out
                        .println( "dsAdmin dump skipped over the following elements because they were found to be corrupt. Creating a new Directory Service using the dsadmin load option will remove the elements from the Directory Service: " );
                System.out.println();
                Iterator stringIT = corruptData.keySet().iterator();

                while ( stringIT.hasNext() )
                {
                    String elId = ( String )stringIT.next();
                    // don't print out information about the id cache
                    if ( !elId.equals( "/_MFSystem/idcache" ) )
                    {
                        System.out.println( "**** Problem #" + ++problemIndex + " ****" );
                        Object message = corruptData.get( elId );
                        printCorruptId( elId );
                        System.out.println();
                        printStackTrace( ( Object[] )message );

                        // Only ids starting with "/" are searched for in the exported XML.
                        if ( elId.startsWith( "/" ) )
                        {
                            System.out.println();
                            findAndPrintReferences( elId, dumpedXml );
                        }
                        // dont print a newline after the very last problem
                        if ( stringIT.hasNext() )
                        {
                            System.out.println();
                        }
                    }
                }
            }
            if ( onlyIdCacheIsCorrupt )
            {
                System.out.println( "The id cache was corrupt. Creating a new Directory Service using the dsadmin load option will recreate the id cache." );
            }
            else if ( idCacheCorrupt && !onlyIdCacheIsCorrupt )
            {
                System.out
                        .println( "The id cache was also corrupt and will be recreated when you use the dsadmin load option to create a new Directory Service" );
            }

            System.out.println();
        }
    }

    private void findAndPrintReferences( String elId, String dumpedXml )
    {
        final String ELEMENT_ID = "ElementID name=";
        // A config type element is referenced by every element of its type, so no search is done
        // for it.
        if ( elId.startsWith( "/mx/configTypes" ) )
        {
            System.out.println( "The element " + elId + " is referenced in all the elements of that type" );
            return;
        }

        String searchId = getSearchId( elId );

        boolean done = false;
        ArrayList referencedIn = new ArrayList();

        int searchStart = 0;
        while ( !done )
        {
            int foundLocation = dumpedXml.indexOf( searchId, searchStart );

            if ( foundLocation > -1 )
            {
                // Each hit is attributed to the nearest preceding "ElementID name=" in the XML.
                // The extra 1 skips the opening quote, so from <ElementID name="/a/b"> the id read
                // up to the closing quote is /a/b.
                int elementIdLocation = dumpedXml.lastIndexOf( ELEMENT_ID, foundLocation ) + ELEMENT_ID.length() + 1;
                int endIdLocation = dumpedXml.indexOf( '\"', elementIdLocation );
                String referenceId = dumpedXml.substring( elementIdLocation, endIdLocation );

                // Duplicate ids and /_MFSchema/view are left out of the list.
                if ( !referencedIn.contains( referenceId ) && !referenceId.equals( "/_MFSchema/view" ) )
                {
                    referencedIn.add( referenceId );
                }
                // The search start moves beyond the hit by the length of elId, so the same
                // occurrence is not found again.
                searchStart = foundLocation + elId.length();
            }
            else
            {
                done = true;
            }
        }

        if ( !referencedIn.isEmpty() )
        {
            System.out.println( "Element " + elId + " is referenced by the following elements:" );
            Iterator idsIt = referencedIn.iterator();
            while ( idsIt.hasNext() )
            {
                String id = ( String )idsIt.next();
                System.out.print( id );
                // print out the logical id
                try
                {
                    // A failed lookup just leaves the logical id off the printed line.
                    String logicalId = m_ds.storageToLogical( id );
                    if ( logicalId != null )
                    {
                        System.out.print( "(" + logicalId + ")" );
                    }
                }
                catch ( DirectoryServiceException dirE )
                {
                    // no logical id
                }

                System.out.println();
            }
        }
        else
        {
            System.out.println( elId + " is not referenced by other elements in the Directory Service" );
        }
    }

    private String getSearchId( String id )
    {
        final String SERVICE_PREFIX = "/xqServices/";
        final String PROCESS_PREFIX = "/xqProcesses/";
        final String ENDPOINT_PREFIX = "/xqEndpoints/";
        final String CONNECTION_PREFIX = "/xqConnections/";
        final String CONNECTION_TYPE_PREFIX = "/xqConnectionTypes/";

        final String SERVICE_PROCESS_REF = "name=\"service_ref\" value=\"";
        final String ENDPOINT_REF = "name=\"endpoint_ref\" value=\"";
        final String CONNECTION_REF = "name=\"connection_ref\" value=\"";
        final String CONNECTION_TYPE_REF = "name=\"type_ref\" value=\"";

        // Services, processes, endpoints, connections and connection types are referenced in the
        // XML by their last path segment inside a named attribute. For example, /xqServices/Foo
        // becomes name="service_ref" value="Foo" followed by the closing quote. Any other id is
        // searched for as it stands.
        if ( id.startsWith( SERVICE_PREFIX ) || id.startsWith( PROCESS_PREFIX ) )
        {
            return SERVICE_PROCESS_REF + id.substring( id.lastIndexOf( '/' ) + 1 ) + "\"";
        }
        else if ( id.startsWith( ENDPOINT_PREFIX ) )
        {
            return ENDPOINT_REF + id.substring( id.lastIndexOf( '/' ) + 1 ) + "\"";
        }
        else if ( id.startsWith( CONNECTION_PREFIX ) )
        {
            return CONNECTION_REF + id.substring( id.lastIndexOf( '/' ) + 1 ) + "\"";
        }
        else if ( id.startsWith( CONNECTION_TYPE_PREFIX ) )
        {
            return CONNECTION_TYPE_REF + id.substring( id.lastIndexOf( '/' ) + 1 ) + "\"";
        }
        else
        {
            return id;
        }
    }

    private void printStackTrace( Object[] info )
    {
        // info[0] holds the message and info[1] the StackTraceElement array, which is printed one
        // frame per line.
        System.out.println( info[0] );
        System.out.println( "Exception stack trace:" );
        StackTraceElement[] stackTrace = ( StackTraceElement[] )info[1];
        for ( int i = 0; i < stackTrace.length; i++ )
        {
            System.out.println( stackTrace[i].toString() );
        }
    }

    private void printCorruptId( String elId )
    {
        // try and print out a "friendly" logical name of the id
        // if its actually a physical/storage name
        if ( elId.startsWith( "/" ) )
        {
            try
            {
                String logicalId = m_ds.storageToLogical( elId );
                if ( logicalId != null )
                {
                    System.out.println( elId + "(" + logicalId + ")" );
                }
                else
                {
                    System.out.println( elId );
                }
            }
            catch ( DirectoryServiceException dirE )
            {
                System.out.println( elId );
            }
        }
        else
        {
            // Ids not starting with "/" are not translated and are shown as UNKNOWN element.
            System.out.println( "UNKNOWN element" );
        }
    }

}
