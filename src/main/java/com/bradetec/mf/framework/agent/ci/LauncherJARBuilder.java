package com.bradetec.mf.framework.agent.ci;

import com.bradetec.mf.common.util.ZipSerializer;
import com.bradetec.mf.framework.IContainer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import org.apache.commons.compress.java.util.jar.Pack200;

// This class builds the MFdirectory JAR from entries of the container archives.
// It takes as input 2 files:
//    -archive map file
//    -container archive's root directory
// The archive map file is expected to contain lines of the following form:
//
//  source_archive: target
//  exclude: entry_prefix
//
//  source_archive is the name of an archive found under the container archive root.
//  A target whose name is "*" includes every entry under the target's parent path.
//  Any other target includes the entries in the target's directory whose name ends
//  with the target name without its first character.
//  exclude lines give entry name prefixes that are never copied; they override
//  inclusions. Entries under META-INF/ and entries ending in ".txt" are always skipped.
//
public final class LauncherJARBuilder
{

/**
 * Source archive names ending in this suffix are pack200 files; they are unpacked into a .jar
 * before their entries are read.
 */
private static final String EXT_PACK                                     = ".pack";

  static final String MF_DIR_JAR_PATH = "lib/MFdirectory.jar";
/**
 * Read once when the class loads. Both static entry points build the launcher path from it.
 */
private static final String BRADETEC_HOME      = System.getProperty ( "bradetec.home" );

private static final String CONTAINER_ARCHIVE_TO_DIRECTORY_JAR_MAP              = "launch/maps/car_to_mfdirectory_map";
private static final String LINE_DELIM                                          = ": ";
private static final int    LINE_DELIM_LENGTH                                   = LINE_DELIM.length ();
private static final String EXCLUDE_PHRASE                                      = "exclude";

/**
 * Maps each source archive name to its target patterns. HashMap order is unspecified, so when two
 * sources hold the same entry name, whichever is processed last wins in the output.
 */
private HashMap<String, ArrayList<String>> m_jarMaps                                       = new HashMap<String, ArrayList<String>> ();
private File m_archiveSourceRoot;
private File m_jarFileToBuild;
private File m_mapFile;
/**
 * Entry name prefixes checked against every source. Lines from the map are added after the
 * META-INF/ entry that the constructor adds.
 */
private ArrayList<String> m_exclusions                                                      = new ArrayList<String> ();
/**
 * One buffer is reused by every copy, so a builder must not copy two entries at the same time. Its
 * length also sets the size of the buffered streams.
 */
private byte[] m_buffer;


  ///////////////////////////////////////////////////////////////////////
  public static void main ( String[] args ) throws IOException
  {
    createMFdirectoryJAR();
  }

  ///////////////////////////////////////////////////////////////////////
  // This method creates a jar file by using the launcher archive
  // map file to determine which entries to copy from the src JAR
  ///////////////////////////////////////////////////////////////////////
  public static boolean createMFdirectoryJAR () throws IOException
  {
    // With no launcher version, nothing is built and the result is false.
    if ( IContainer.CURRENT_LAUNCHER_VERSION == null)
    {
      return false;
    }
    
    //  Don't recreate the jar if it already exists
    File launcherHomeDir = new File ( new File (BRADETEC_HOME), IContainer.LAUNCHER_DIR);
    File mfDirectoryJar  = new File (launcherHomeDir, LauncherJARBuilder.MF_DIR_JAR_PATH);
    // An existing jar is left as it is. A true result means a jar was built by this call.
    if (mfDirectoryJar.exists())
    {
      return false;
    }

    // A system property determines where the
    // container archive root directory is located. 

    String rootMFContainerPath = System.getProperty("bradetec.mf.container_archive_root");
    // The property is required only when the jar actually has to be built.
    if (rootMFContainerPath == null)
    {
      throw new IOException ("The \"bradetec.mf.container_archive_root\" system property was not defined");
    }
    File rootMFContainerArchive = new File (rootMFContainerPath);
    File carToMFdirectoryMap = new File ( rootMFContainerArchive, LauncherJARBuilder.CONTAINER_ARCHIVE_TO_DIRECTORY_JAR_MAP);
    new LauncherJARBuilder (carToMFdirectoryMap, rootMFContainerArchive, mfDirectoryJar).buildJAR ();
    return true;
  }

  ///////////////////////////////////////////////////////////////////////
  // This method return true if MFdirectory jar is not present 
  ///////////////////////////////////////////////////////////////////////
  static boolean mfDirectoryJARIsMissing () throws IOException
  {
    if ( IContainer.CURRENT_LAUNCHER_VERSION == null)
    {
      return false;
    }
    
    //  We are missing jar if it doesn't exists
    File launcherHomeDir = new File ( new File (BRADETEC_HOME), IContainer.LAUNCHER_DIR);
    File mfDirectoryJar  = new File (launcherHomeDir, LauncherJARBuilder.MF_DIR_JAR_PATH);
    return (!mfDirectoryJar.exists());
  }


  ///////////////////////////////////////////////////////////////////////
  // Builds the MFdirectory jar from the given container archive root
  ///////////////////////////////////////////////////////////////////////
  static void createMFdirectoryJAR ( File rootMFContainerArchive, File mfDirectoryJar) throws IOException
  {
    // Unlike the public entry point, this overload checks neither the launcher version nor whether
    // the jar exists. createJAR deletes any existing jar first.
    File carToMFdirectoryMap = new File ( rootMFContainerArchive, LauncherJARBuilder.CONTAINER_ARCHIVE_TO_DIRECTORY_JAR_MAP);
    new LauncherJARBuilder (carToMFdirectoryMap, rootMFContainerArchive, mfDirectoryJar).buildJAR ();
  }



  ///////////////////////////////////////////////////////////////////////

  LauncherJARBuilder ( File mapFile, File archiveSourceRoot, File jarFileToBuild)
  {
    // Entries under META-INF/ in any source archive are never copied.
    m_exclusions.add ( "META-INF/" );
    m_buffer = new byte[1024];
    m_jarFileToBuild = jarFileToBuild;
    m_mapFile = mapFile;
    m_archiveSourceRoot = archiveSourceRoot;
  }

  ///////////////////////////////////////////////////////////////////////
  ///////////////////////////////////////////////////////////////////////

  public void buildJAR () throws IOException
  {
    // readMap must run first, because createJAR relies on m_jarMaps and m_exclusions being filled.
    readMap (m_mapFile);
    createJAR ();
  }



  ///////////////////////////////////////////////////////////////////////
  // readMap ASSUMES that the format of the map file is correct
  ///////////////////////////////////////////////////////////////////////
  private void readMap ( File mapFile ) throws IOException
  {
    String line;

    BufferedReader reader = null;

    try
    {
      reader = new BufferedReader ( new InputStreamReader ( new FileInputStream ( mapFile ) ) );
      while ( ( line = reader.readLine () ) != null )
      {
        // Lines without ": " are ignored, including blank lines.
        int delimIndex = line.indexOf ( LINE_DELIM );
        if ( delimIndex == -1 )
        {
          continue;
        }
        String src = line.substring ( 0,  delimIndex ).trim ();
        String target = line.substring ( delimIndex + LINE_DELIM_LENGTH ).trim ();

        // Matched case-insensitively. An exclusion applies to every source, wherever it appears in
        // the file.
        if ( src.equalsIgnoreCase ( EXCLUDE_PHRASE ) )
        {
          m_exclusions.add (target);
          continue;
        }

        // Repeated lines for the same source add to its target list instead of replacing it.
        ArrayList<String> targets = m_jarMaps.get ( src );
        if ( targets == null )
        {
          targets = new ArrayList<String> ();
        }
        targets.add ( target );
        m_jarMaps.put ( src, targets );
      }
    }
    finally
    {
      if ( reader != null )
      {
        reader.close ();
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////
  ///////////////////////////////////////////////////////////////////////
  private void createJAR () throws IOException
  {
    // The old jar is removed before the build. If the build then fails, no jar remains.
    if ( m_jarFileToBuild.exists () )
    {
      if (!m_jarFileToBuild.delete())
      {
        throw new IOException ( "\"" + m_jarFileToBuild.getAbsolutePath () + "\" already exists and cannot be deleted" );
      }
    }

    String jarName = m_jarFileToBuild.getName ();

    // set tmp name
    int dotIndex = jarName.lastIndexOf (".");
    // For example, "MFdirectory.jar" becomes "MFdirectory_tmp" in the same directory. A name with
    // no dot just gets "_tmp" appended.
    String tmpName = ( dotIndex == - 1 ? jarName : jarName.substring ( 0,  dotIndex ) ) + "_tmp";
    File tempDestination = new File ( m_jarFileToBuild.getParentFile (), tmpName );

    // delete tempDestination if already exists
    clearDestination (tempDestination);
    // clearDestination ignores delete failures, so existence is checked here instead.
    if ( tempDestination.exists ()  )
    {
      throw new IOException ( "Could not delete \"" + tempDestination.getAbsolutePath () + "\" " );
    }
    try
    {
      String source;
      Iterator<String> srcIter = m_jarMaps.keySet ().iterator ();
      while ( srcIter.hasNext () )
      {
        source = srcIter.next ();
        ArrayList<String> targets = m_jarMaps.get ( source );
        processSource (source, targets, tempDestination);
      }
      // The temporary tree holds every copied entry at its entry path and is zipped into the
      // target jar.
      new ZipSerializer ( tempDestination ).zipDir ( m_jarFileToBuild );
    }
    finally
    {
      // The temporary tree is removed whether the build succeeds or fails.
      clearDestination(tempDestination);
    }
  }

  ///////////////////////////////////////////////////////////////////////
  // processSource copies the matching entries of a source archive into
  // tempDestination. A pack200 source is unpacked into a .jar first.
  ///////////////////////////////////////////////////////////////////////
  private void processSource ( String source, ArrayList<String> targets, File tempDestination ) throws IOException
  {
    JarFile jarFile;

    File unpackedFile = getSourceFile(source);

    jarFile = new JarFile ( unpackedFile );
    Enumeration<JarEntry> entries = jarFile.entries ();
    while ( entries.hasMoreElements () )
    {
      final JarEntry entry = entries.nextElement ();
      if ( entryIsInTargetList ( entry, targets ) )
      {
        // The entry name is used as a path relative to the temporary directory.
        final File copyFile = new File ( tempDestination, entry.getName () );
        // Directory entries create themselves; file entries need only their parent.
        final File parentToCreate = ( entry.isDirectory() ? copyFile : copyFile.getParentFile() );
        // The exists() check comes first because mkdirs() returns false for a directory that
        // already exists.
        if ( ! parentToCreate.exists ()  &&  ! parentToCreate.mkdirs () )
        {
          throw new IOException ( "Could not create "+ parentToCreate.getAbsolutePath() );
        }
        if ( !entry.isDirectory () )
        {
          createFileFromJAR ( jarFile.getInputStream ( entry ), copyFile );
        }
      }
    }
    jarFile.close ();
  }
  
  ///////////////////////////////////////////////////////////////////////
  private File getSourceFile(String source) throws FileNotFoundException, IOException
  {
    File srcFile, unpackedFile;
    srcFile = LauncherFilesInstaller.findCacheFile(m_archiveSourceRoot, source);
    // A null lookup result means the source archive is not under the archive root.
    if (srcFile == null)
      throw new FileNotFoundException(source);
    if (!srcFile.getName().endsWith(EXT_PACK))
      return srcFile;
    // Now we see how to deal with a pack200 file
    // Start unpacking it.
    Pack200.Unpacker unpacker = Pack200.newUnpacker ();
    // The unpacked jar is written into the archive root as the source name plus ".jar" (for
    // example "x.pack" becomes "x.pack.jar"). A later run overwrites it.
    unpackedFile = new File(m_archiveSourceRoot,source.toString().concat(".jar"));
    FileOutputStream fos = new FileOutputStream(unpackedFile);
    JarOutputStream jout = new JarOutputStream (
        new BufferedOutputStream(fos));
    unpacker.unpack(srcFile, jout);
    jout.close();
    return unpackedFile;
  }

  ///////////////////////////////////////////////////////////////////////

  private boolean entryIsInTargetList ( JarEntry entry, ArrayList<String> targets )
  {
    String entryName = entry.getName ();

    //filter out listings that end in "txt"
    if (entryName.toUpperCase().endsWith(".TXT"))
    {
    	return false;
    }
    // Exclusions are checked before targets, so they override any inclusion. This is a plain
    // prefix match on the full entry name.
    for (int i=0;i<m_exclusions.size();i++)
    {  
      if (entryName.startsWith(m_exclusions.get(i)))
      {
        return false;
      }
    }
    for (int i=0;i<targets.size();i++)
    { 
      // Entry and target are both split through File, so their separators are normalized the same
      // way before being compared.
      File entryFile = new File ( entryName );
      File targetFile = new File ( targets.get(i) );
      String targetName = targetFile.getName ();
      String targetParent = targetFile.getParent ();
      if ( targetParent == null )
      {
        targetParent = "";
      }
      String entryParent = entryFile.getParent ();
      if ( entryParent == null )
      {
        entryParent = "";
      }

      final boolean directoryTarget = targetName.equals("*");
      if (directoryTarget)
      {
        if (entryFile.getPath().startsWith(targetParent))
            return true;
      }
      else
      {
        if (entryParent.equals(targetParent) &&
            entryFile.getName().endsWith(targetName.substring(1)))
          return true;
      }
    }
    return false;
  }


  ///////////////////////////////////////////////////////////////////////

  private void createFileFromJAR ( InputStream stream, File createdFile ) throws IOException
  {
    final BufferedInputStream is = new BufferedInputStream (stream, m_buffer.length);
    final BufferedOutputStream os = new BufferedOutputStream (new FileOutputStream ( createdFile ), m_buffer.length);
    int numRead;
    // read returns -1 at end of stream, which ends the loop.
    while ( ( numRead = is.read ( m_buffer ) ) > 0 )
    {
      os.write ( m_buffer, 0, numRead );
    }
    is.close ();
    os.close ();
  }

  ///////////////////////////////////////////////////////////////////////
  // Recursively delete a file or directory
  ///////////////////////////////////////////////////////////////////////

  private void clearDestination ( File fileToDelete )
  {
    // A missing path is not a directory and falls through to delete(), which just returns false.
    // All delete failures are ignored.
    if ( fileToDelete.isDirectory () )
    {
      String[] files = fileToDelete.list ();
      for ( int i = 0; i < files.length; i++ )
      {
        clearDestination ( new File ( fileToDelete, files[i] ) );
      }
      fileToDelete.delete ();
    }
    else
    {
      fileToDelete.delete ();
    }
  }

}
