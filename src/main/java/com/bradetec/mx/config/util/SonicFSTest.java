/*
 * Console harness that connects through a JMS connector client, opens a SonicFSFileSystem on it
 * and runs a fixed sequence of calls, printing the results to standard output. All the work runs
 * from the constructor. connect must finish first, because it creates the file system object that
 * every test method uses. Then the test folder is created, its details are listed, a file is
 * updated and the folder is listed again, before the root, "/Brokers" and whole-tree listings run.
 * The finally block disconnects whatever happens.
 */
package com.bradetec.mx.config.util;

import com.bradetec.mf.jmx.client.JMSConnectorAddress;
import com.bradetec.mf.jmx.client.JMSConnectorClient;

import java.util.Hashtable;

public class SonicFSTest 
{
    private static final String TEST_FOLDER = "/SonicFSTest";
    private static final String TEST_FILE1 = "/SonicFSTest/Test1.txt";
    /**
     * The two contents differ in length, 60 characters against 10.
     */
    private static final String TEST_CONTENT1 = "aaaaaaaaaabbbbbbbbbbccccccccccddddddddddeeeeeeeeeeffffffffff";
    private static final String TEST_CONTENT2 = "aaaaaaaaaa";
    
    private JMSConnectorClient m_connector = null;
    private SonicFSFileSystem m_fs = null;

    public SonicFSTest()
    {
        // connect
        try 
        {
            // Any exception stops the remaining steps at once and jumps to the catch block, so no
            // later listing runs.
            connect();
            
            // make test folder
            m_fs.createDirectory(TEST_FOLDER);

            // list the folder details 
            testListDetails();
                    
            // update
            testUpdateFile();
            
            // Repeated after the update so the two detail listings can be compared.
            testListDetails();
            
            // lists 
            testList("/");
            testList("/Brokers");
            testListFolders("/");
            testListFolders("/Brokers");            
            testListAllFolders();
            testListAllFolderDetails();
        }
        catch(Exception e)
        {
            // The failure is only printed, so the constructor and main still return normally.
            e.printStackTrace();;
        }
        finally
        {
            // Runs even when connect failed, which is why disconnect checks for a missing client.
            disconnect();
        }
    }
    
    /**
     * Connection settings are fixed literals; the URL and credentials go into a property table
     * from which the connector address is built.
     */
    public void connect() throws Exception 
    {
        String url =        "localhost";
        String domain =     "Domain1";
        String user =       "Administrator";
        String password =   "Administrator";
         
        Hashtable props = new Hashtable();
        props.put("ConnectionURLs", url);
        props.put("DefaultUser", user);
        props.put("DefaultPassword", password);
        
        JMSConnectorAddress address = new JMSConnectorAddress(props);
        m_connector = new JMSConnectorClient();
        m_connector.connect(address);

        // The formatter-independent file system is opened with the connector, the domain and the
        // user.
        m_fs = new SonicFSFileSystem(m_connector, domain, user);
     
    }    
    
    public void disconnect()
    {
        // m_connector stays null if building the address throws before the client exists; once the
        // client is created, it is disconnected even if its connect call failed.
        if(m_connector != null)
            m_connector.disconnect();
    }
    
    private void testListDetails() throws Exception
    {
        // Each returned entry goes through printDetails, which branches on the directory flag.
        SonicFSFile[] objects = m_fs.listDetails(TEST_FOLDER);
        System.out.println("Listing of '" + TEST_FOLDER + "' count = " + objects.length);
        for(int i = 0; i < objects.length; i++)
        {
            printDetails(objects[i]); 
        }
    }
        
    private void testList(String folder) throws Exception
    {
        System.out.println("list(" + folder + ")");
        String[] objects = m_fs.list(folder);
        for(int i = 0; i < objects.length; i++)
        {
            System.out.println("    " + objects[i]); 
        }
    }
            
    private void testListFolders(String folder) throws Exception
    {
        System.out.println("listFolders(" + folder + ")");
        String[] objects = m_fs.listFolders(folder);
        for(int i = 0; i < objects.length; i++)
        {
            System.out.println("    " + objects[i]); 
        }
    }
    
    private void testListAllFolders() throws Exception
    {
        System.out.println("listAllFolders()");
        String[] objects = m_fs.listAllFolders();
        for(int i = 0; i < objects.length; i++)
        {
            System.out.println("    " + objects[i]); 
        }
    }
    
    private void testListAllFolderDetails() throws Exception
    {
        System.out.println("listAllFolderDetails()");
        SonicFSFile[] objects = m_fs.listAllFolderDetails();
        for(int i = 0; i < objects.length; i++)
        {
            // Entries print through toString, which gives only the full name, unlike the per-field
            // output of testListDetails.
            System.out.println("    " + objects[i]); 
        }
        
    }
    
    private void testCreateFile() throws Exception
    {
        m_fs.createFile(TEST_FILE1 , TEST_CONTENT1);    
    }
    
    private void testUpdateFile() throws Exception
    {
        // Overwrites TEST_FILE1 with the shorter content; the boolean is passed to updateFile as
        // it stands.
        m_fs.updateFile(TEST_FILE1 , TEST_CONTENT2, true);    
    }
    
    private void printDetails(SonicFSFile fd)
    {
        System.out.println("File details:");
        
        // Directories print only their flag and names; files also print size, both timestamps as
        // raw long values, and the creator.
        if(fd.isDirectory())
        {
            System.out.println("    Directory = " + fd.isDirectory());
            System.out.println("    Name = " + fd.getName());
            System.out.println("    Fullname = " + fd.getFullName());
        }
        else
        {
            System.out.println("    Directory = " + fd.isDirectory());
            System.out.println("    Name = " + fd.getName());
            System.out.println("    Fullname = " + fd.getFullName());
            System.out.println("    Size = " + fd.getSize());
            System.out.println("    Creation Time = " + fd.getCreationTimestamp());
            System.out.println("    Last Modified Time = " + fd.getLastModified());
            System.out.println("    Created By = " + fd.getCreatedBy());
        }

    }
     
    public static void main(String[] args)
    {
            // All the work happens inside the constructor, and the command-line arguments are
            // ignored.
            SonicFSTest test = new SonicFSTest();
    }

}
