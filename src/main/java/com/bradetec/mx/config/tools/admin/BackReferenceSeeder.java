/*
 * Stores a list of back-reference type names in a directory service, either a scratch one that is
 * exported to a seed file or one described by a boot file. main hands the list file and optional
 * boot file to the constructor, which does the whole job and ends the JVM itself. The constructor
 * takes the first whitespace-separated token of each list line and passes all names to the service
 * in one call. In scratch mode it then empties /_MFSchema through clearSchemaDir and
 * deleteDirectory, keeping only back_ref_type_list, and writes the exported tree beside the list
 * file. All helpers work on the one service held in m_ds.
 */
package com.bradetec.mx.config.tools.admin;

import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mx.config.impl.ConfigServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

public final class BackReferenceSeeder 
{
    /**
     * Domain name given to the factory for the scratch service; a boot-file run uses the boot
     * file's DOMAIN_NAME attribute instead.
     */
    private static final String DOMAIN_NAME                             = "@DOMAIN_NAME@";
    
	/**
	 * Service shared by the constructor, clearSchemaDir and deleteDirectory; set once by a
	 * createDSInstance overload and closed in the constructor's finally block.
	 */
	private IDirectoryService m_ds;
	private String m_domainName;
    
    public static void main( String[] args ) throws Exception
    {
        if ( args.length < 1 || args[0].equals( "?" ))
        {
            // printUsage calls System.exit(1), so with no arguments execution never reaches
            // args[0].
            printUsage();
        }
        
        String importList = args[0];
        String bootFile = null;
        
        if ( args.length > 1 )
        {
            // DS boot file is specified
            bootFile = args[1];
        }
        
        try
        {
			// The constructor ends the JVM with status 0 on success, so control comes back here
			// only through an exception.
			new BackReferenceSeeder( importList, bootFile );
        }
        catch( Exception e )
        {
            e.printStackTrace();
            System.exit(1);
        }
    }
    
    /**
     * Order of work: build or rebuild the service, construct ConfigServer, parse every list line,
     * store the names, then export a seed (scratch mode) or stop (boot-file mode). The finally
     * block closes the service and removes scratch storage whether or not a step failed.
     */
    private BackReferenceSeeder( String listFile, String dsBootFile ) throws Exception
    {
		// create temp directory to hold DS storage
		File tmpDir = null;
		
		// init DS     
        if ( dsBootFile == null )
        {
			String tmpDirPath = System.getProperty("java.io.tmpdir");
			if (tmpDirPath == null || tmpDirPath.trim().length() == 0){
				throw new Exception("System temporary directory is not defined");
			}
			tmpDir = new File(tmpDirPath, "ds");
			// The result of mkdir is ignored, so an existing "ds" folder under the temp directory
			// is used as it is; the finally block deletes it at the end.
			tmpDir.mkdir();
            m_ds = createDSInstance(tmpDir);
        }
        else
        {
            m_ds = createDSInstance(getXMLStringFromFile( dsBootFile ));
        }   

        // create server to register schemas
        new ConfigServer();
        
        try
        {

            String path = new File(listFile).getAbsoluteFile().getParent() + File.separator;

            // Holds every line of the file in order, blank lines included.
            List schemaList = getImportListFromFile( listFile );
            String[] names = new String[schemaList.size()];

            for (int i = 0; i < schemaList.size(); i++)
            {
                String str = (String)schemaList.get(i);

                // Parse out the type name.
                StringTokenizer st = new StringTokenizer( str );
                // A blank or whitespace-only line has no token and aborts the run, for example an
                // empty last line in the list file.
                if ( !st.hasMoreTokens() )
                {
                    throw new Exception( str + " must specify <type_name>" );
                }
                // Only the first token is kept: a line "Foo extra words" yields "Foo". Names keep
                // the order of the file.
                names[i] = st.nextToken();
            }
            
            // All names go in one call, made only after every line has parsed, so a bad line means
            // this call is never reached.
            m_ds.setBackReferenceTypes(names);
            
            // Same condition as the one that chose the temporary service: a scratch run ends with
            // a seed file, and a boot-file run has already written into that same service.
            if ( dsBootFile == null )
            {
                // delete MX types from _MFSchema dir
                clearSchemaDir();
                
                // export DS
                String dsXML = m_ds.exportDirectoryToXML("/");
    
                // Save the seed to disc
                int extIndex = listFile.lastIndexOf('.');
                // The seed file replaces the list file's extension: "conf/backref.lst" gives
                // "conf/backref.seed", and a name with no dot, such as "backref", gives
                // "backref.seed".
                String seedFileName = null;
                if (extIndex == -1)
                {
                    seedFileName = listFile + ".seed";
                }
                else
                {
                    seedFileName = listFile.substring(0,extIndex) + ".seed";
                }
    
                // FileWriter overwrites any existing file of that name with the full exported
                // tree.
                BufferedWriter out = new BufferedWriter( new FileWriter( seedFileName ));
                
                out.write( dsXML );
                out.flush();
                out.close();
                
                System.out.println("Successfully generated Config Types to " + seedFileName );
            }
            else
            {
                // The list was set straight in the directory service above.
                System.out.println("Seeding directory store ...");
                System.out.println("Successfully seeded directory store");
            }
        }
        finally
        {
            // Runs on failure too; the service is closed before its scratch folder is removed, and
            // tmpDir is non-null only in scratch mode.
            if( m_ds != null )
            {
                m_ds.close();
            }
            if ( tmpDir != null )
            {
				System.out.println("Deleting temporary DS file system");
				deleteDir(tmpDir);
            }
        }

        // Reached only on success; an exception skips this line, and main then prints the stack
        // trace and exits with status 1.
        System.exit(0);
    }
	
	/**
	 * Depth-first, because File.delete removes a directory only when it is empty: each child
	 * folder is emptied and deleted before its parent.
	 */
	private void deleteDir(File dir) throws IOException
	{
		// delete all children
		File[] files = dir.listFiles();

		for (int i = 0; i < files.length; i++)
		{
			if (files[i].isDirectory()) 
			{
				deleteDir(files[i]);
			} 
			else 
			{
				files[i].delete();
			}
		}
		
		// delete the dir
		dir.delete();
	}
    
    /**
     * Empties /_MFSchema except back_ref_type_list: its elements are deleted one by one, then each
     * subdirectory is removed whole through deleteDirectory. The /_MFSchema directory itself
     * stays. Any failure is rethrown as one DirectoryServiceException with the cause linked.
     */
    void clearSchemaDir() throws DirectoryServiceException
    {
        final String schemaDirName = "/_MFSchema";
        IElementIdentity[] schemas;
        IDirIdentity[] dirs;
        
        try
        {
            // get all schemas
            schemas = m_ds.listElements( schemaDirName );
            for ( int i = 0; i < schemas.length; i++ )
            {
                // keep the back reference type list
                if ( schemas[i].getName().equals("/_MFSchema/back_ref_type_list") )
                {
                    continue;
                }
                
                // delete schema
                m_ds.deleteElement( schemas[i].getName(), null );
            }

            // get all directories
            dirs = m_ds.listDirectories( schemaDirName );
            for ( int i = 0; i < dirs.length; i++ )
            {
                deleteDirectory( dirs[i].getName() );
            }
        }
        catch ( Exception e )
        {
            DirectoryServiceException dse = 
                new DirectoryServiceException( "Failed to delete directory '_MFSchema'" );
            dse.setLinkedException( e );
            throw dse;
        }
    }
    
    /**
     * Removes a directory and everything below it: its elements first, then subdirectories by
     * recursion, then the emptied directory. A directory that does not exist is treated as already
     * done.
     */
    void deleteDirectory( String dirName ) throws DirectoryServiceException
    {
        IElementIdentity[] elements;
        IDirIdentity[] dirs;
        
        try
        {
            // delete directory if it exists
            try
            {
                // Used only as an existence check; the result is dropped, and a
                // DirectoryServiceException is read as "absent".
                m_ds.listAll( dirName );
            }
            catch( DirectoryServiceException e )
            {
                // it doesn't exist already
                return;
            }
            
            // delete all elements in this dir
            elements = m_ds.listElements( dirName );
            for ( int i = 0; i < elements.length; i++ )
            {
                m_ds.deleteElement( elements[i].getName(), null );
            }
            
            // delete all subdirs in this dir
            dirs = m_ds.listDirectories( dirName );
            for ( int i = 0; i < dirs.length; i++ )
            {
                deleteDirectory( dirs[i].getName() );
            }
            
            // delete me!
            m_ds.deleteDirectory( dirName );
        }
        catch ( Exception e )
        {
            // Each recursion level wraps the failure again, so a failure in /a/b surfaces as the
            // '/a' exception with the '/a/b' exception linked.
            DirectoryServiceException dse = 
                new DirectoryServiceException( "Failed to delete directory '" + dirName + "'" );
            dse.setLinkedException( e );
            throw dse;
        }
    }

    /**
     * Prints the usage text, then ends the JVM with status 1.
     */
    private static void printUsage()
    {
        System.out.println();
        System.out.println(
            "Usage: com.bradetec.mx.config.tools.admin.BackReferenceSeeder <import.lst> [ds.xml]" );
        System.out.println();
        System.out.println(
            "Where: <import.lst>   File containing back reference types to import." );
        System.out.println(
            "           <ds.xml>   A DS boot file. If this is specified the seeder will" );
        System.out.println(
            "                      seed the data directly into the DS." );
        System.exit(1);
    }

    /**
     * Returns every line in file order, blank lines included; the constructor decides which lines
     * are valid.
     */
    private List getImportListFromFile(String file) throws IOException
    {
        BufferedReader r = new BufferedReader( new FileReader( file ));
        ArrayList list = new ArrayList();
        String line;
        
        while ( (line = r.readLine()) != null )
        {
            list.add(line);
        }

        return list;
    }

    /**
     * Reads the boot file as one string, using a buffer sized by available() and filled by one
     * read, then decoded with the platform default charset.
     */
    private String getXMLStringFromFile(String file) throws Exception
    {
        FileInputStream in = new FileInputStream(file);
        byte[] bytes = new byte[ in.available() ];
        in.read( bytes );
        return new String(bytes);
    }

	/**
	 * Scratch-mode service: PSE storage hosted in the given folder, under the DOMAIN_NAME
	 * constant.
	 */
	private IDirectoryService createDSInstance(File path) throws Exception
	{
		System.out.println("Creating temporary DS in " + path.toString());
        m_domainName = DOMAIN_NAME;

		Hashtable props = new Hashtable();
		props.put( "STORAGE_TYPE_ATTRIBUTE", "PSE_STORAGE" );
		props.put( "HOST_DIRECTORY_ATTRIBUTE",  path.toString());
		
		DirectoryServiceFactory dsFactory = new DirectoryServiceFactory( props );
		return dsFactory.createDirectoryService( m_domainName );
	}

    /**
     * Boot-file mode: rebuilds the service from the boot XML, looking for an MF_DIRECTORY_SERVICE
     * element first and for MF_BACKUP_DIRECTORY_SERVICE only when the first lookup gives null.
     */
    private IDirectoryService createDSInstance( String dsXMLString )
        throws Exception
    {
        System.out.println("Seeding directly to specified DS location");

        IDirElement element =
            ElementFactory.importElementFromXML(dsXMLString, null, "MF_DIRECTORY_SERVICE" );

        if (element==null)
        {
            element =
                 ElementFactory.importElementFromXML(dsXMLString, null, "MF_BACKUP_DIRECTORY_SERVICE" );
        }

        IAttributeSet dsAttrs = element.getAttributes();

        String hostDirectory = (String) dsAttrs.getAttribute( "HOST_DIRECTORY" );
        String domainName = (String) dsAttrs.getAttribute( "DOMAIN_NAME" );
        Object fsStorageObject = dsAttrs.getAttribute( "FILE_SYSTEM_STORAGE" );

        
        // Both DOMAIN_NAME and FILE_SYSTEM_STORAGE must be present; a boot file with DOMAIN_NAME
        // but no FILE_SYSTEM_STORAGE falls to the else branch and throws.
        if ( !(domainName == null || fsStorageObject == null) )
        {
            if ( ! ( fsStorageObject instanceof IAttributeSet) )
            {
                throw new MFRuntimeException(
                      "Bad Directory Service Configuration - FILE_SYSTEM_STORAGE must be an attribute set." );
            }

                m_domainName = domainName;

            IAttributeSet fsAttrs = (IAttributeSet) fsStorageObject;

            String fshostDirectory = (String) fsAttrs.getAttribute( "HOST_DIRECTORY" );
            String password = (String) fsAttrs.getAttribute( "PASSWORD" );

            // reconstruct the DS
            Hashtable props = new Hashtable();
            // Optional keys are added only when present: the nested HOST_DIRECTORY becomes
            // FS_HOST_DIRECTORY_ATTRIBUTE, the top-level one becomes HOST_DIRECTORY_ATTRIBUTE, and
            // an empty PASSWORD is left out.
            props.put( "STORAGE_TYPE_ATTRIBUTE", "PSE_STORAGE" );

            if ( fshostDirectory != null )
            {                    
                props.put( "FS_HOST_DIRECTORY_ATTRIBUTE", fshostDirectory );
            }
            if ( hostDirectory != null )
            {
                props.put( "HOST_DIRECTORY_ATTRIBUTE", hostDirectory );
            }
            if ( password != null && password.length() != 0)
            {
                props.put( "PASSWORD", password );
            }

            DirectoryServiceFactory dsFactory = new DirectoryServiceFactory( props );
            // Created under the boot file's domain name, not under the DOMAIN_NAME constant.
            return dsFactory.createDirectoryService( domainName );
        }
        else
        {
            throw new MFRuntimeException(
                "Bad Directory Service Configuration - must contain DOMAIN_NAME and FILE_SYSTEM_STORAGE." );
        }
    }

}
