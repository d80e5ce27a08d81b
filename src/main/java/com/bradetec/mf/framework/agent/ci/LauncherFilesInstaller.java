package com.bradetec.mf.framework.agent.ci;

import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.agent.ContainerSetup;
import com.bradetec.mf.framework.agent.ContainerUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import org.apache.commons.compress.java.util.jar.Pack200;

/**
 * Responsible for the installation of the container's launcher from the container archive
 * into the current Sonic home directory.
 */
public final class LauncherFilesInstaller
{
	/**
	 * Map sources with this suffix are Pack200 archives, unpacked into a JAR when copied;
	 * findCacheFile falls back to the same path without it.
	 */
	private static final String EXT_PACK = ".pack";

	/**
	 * The name of the JRE property in the container setup scripts
	 * (without the enclosing '$').
	 */
	private static final String JRE_PROP = "JRE";
	
	/**
	 * Are we running on Windows?
	 */
	private static final boolean ON_WINDOWS =
									(File.separatorChar == '\\');
	
	/**
	 * The value of the SONIC_HOME JVM system property, if set.
	 */
	private static final String SONIC_HOME = System.getProperty("bradetec.home");
	
	/**
	 * The name of the windows service specific directory (used in the map file).
	 */
	private static final String WINSERVICE_DIR = "winservice";
	
	/**
	 * The extension of the windows-specific scripts.
	 */
	private static final String BAT_FILE = ".bat";
	
	/**
	 * The extension of the unix-specific scripts.
	 */
	private static final String SH_FILE = ".sh";

	/**
	 * The path to the MANIFEST file inside the CAR.
	 */
	private static final String CAR_MANIFEST_FILE = "META-INF/MANIFEST.MF";

	/**
	 * The label (tail) we're looking for when we find the right line in MANIFEST.MF.
	 */
	private static final String MANIFEST_VERSION_LABEL = "Implementation-Version: ";
	
	/**
	 * The path to the file in the container's CAR which has the mapping of the
	 * container archive's file paths to its relative launcher's location. 
	 */
	private static final String CAR_LAUNCHER_FILE_LIST = "launch/maps/car_to_launcher_map";
	
	/**
	 * The path to the setup shell script in the container's launcher.
	 */
	private static final String SH_SETUP_SCRIPT = "container_setup/setup.sh";
	
	/**
	 * The path to the setup batch script in the container's launcher.
	 */
	private static final String BAT_SETUP_SCRIPT = "container_setup/setup.bat";

	/**
	 * The path to the setup temp (tailored) script in the container's launcher.
	 */
	private static final String TEMP_SETUP_SCRIPT = "container_setup/setup.temp";

	/**
	 * How to start a comment line in a batch file.
	 */
	private static final String BAT_COMMENT = "REM";
	
	/**
	 * How to start a comment line in a shell script.
	 */
	private static final String SH_COMMENT = "#";
	
	/**
	 * How do we tell if a line is a tailor-marker line.
	 */
	private static final String TAILOR_MARKER = "$";
	
	/**
	 * The byte buffer used when copying files.
	 */
	private byte[] m_buffer = new byte[8192];


	/**
	 * The entrance point of this application (for debug-diagnostics purposes).
	 *
	 * @param args	We expect the root directory of an expanded container CAR
	 * 				as the single arg 
	 * 
	 * @throws Exception	On any error
	 */
	public static void main(String[] args) throws Exception
	{	
		// Only the first argument is used; any further arguments are ignored.
		String archiveRootPath = args.length > 0 ? args[0] : null;
		if(null == archiveRootPath)
		{
			throw new Exception (
				"Usage: " + LauncherFilesInstaller.class.getName() +
				" <expanded-MFcontainer.car-root-path>");
		}
		
		File archiveRootDir = new File(archiveRootPath);
		
		// The parent of the expanded CAR root serves as Sonic home, the version check is bypassed
		// and the setup scripts are left untailored.
		new LauncherFilesInstaller().installLauncherFiles(
			archiveRootDir, archiveRootDir.getParentFile().getAbsolutePath(), true, false, false);
	}
	
	
	/**
	 * Install the launcher files that are newer than current version, from
	 * the specified archive into the specified sonic home directory.
	 *
	 * @param containerArchive	the container CAR archive for upgrade
	 * @param sonicHome			the current value of Sonic home
	 * 
	 * @return	the new version, or null if not upgraded
	 * 
	 * @throws IOException	We failed to berform the upgrade
	 */
	public String installLauncherFiles(
		String	containerArchive,
		String	sonicHome)
		throws IOException
	{
		return installLauncherFiles(containerArchive, sonicHome, false);
	}
	
	
	/**
	 * Install the launcher files that are newer than current version, from
	 * the specified archive into the specified sonic home directory.
	 *
	 * @param containerArchive	the container CAR archive for upgrade
	 * @param sonicHome			the current value of Sonic home
	 * @param installMFdirectoryJAR	true if should install MFdirectory JAR
	 * 
	 * @return	the new version, or null if not upgraded
	 * 
	 * @throws IOException	We failed to berform the upgrade
	 */
	 String installLauncherFiles(
		String	containerArchive,
		String	sonicHome,
		boolean installMFdirectoryJAR)
		throws IOException
	{
		File archiveFile = new File(containerArchive);

		//	expand the container archive to a temp directory
		String tempDir = System.getProperty("java.io.tmpdir");
		// The temp directory is named after the archive file, so a tree left by an earlier run
		// with the same archive is removed first.
		File tempRoot = new File(tempDir, archiveFile.getName());
		if(tempRoot.exists())
		{
			clearDestination(tempRoot);
		}
		expandArchive(archiveFile, tempRoot);

		//	install the extracted files
		String version =
			installLauncherFiles(tempRoot, sonicHome, true, true, installMFdirectoryJAR);

		//	delete the temp files
		clearDestination(tempRoot);
		
		return version;
	}

	
	/**
	 * Install the launcher files that are newer than current version, from
	 * the specified (expanded) container CAR root directory into
	 * the current Sonic home directory.
	 * 
	 * The scripts will be tailored to point to the same JRE that was used to start the container.
	 *
	 * @param carRoot	the CAR's root directory where the CAR files were expanded.
	 * @param sonicHome	the root sonic home
	 * 
	 * @return	the new version, or null if not upgraded
	 * 
	 * @throws IOException	We failed to berform the upgrade
	 */
	 public String installLauncherFiles(
		File	carRoot,
		File	sonicHome)
		throws IOException
	{
		// The version comparison is always bypassed here, so the CAR is installed even when it
		// matches the running launcher.
		return installLauncherFiles(carRoot, sonicHome.getAbsolutePath(), true, true, false);
	}
	
	
	/**
	 * Install the launcher files that are newer than current version, from
	 * the specified (expanded) container CAR root directory into
	 * the current Sonic home directory.
	 * 
	 *	This method assume that the working directory for running the container
	 *  is where the installation is being performed.
	 *
	 * @param carRoot	the CAR's root directory where the CAR files were expanded.
	 * 
	 * @return	the new version, or null if not upgraded
	 * 
	 * @throws IOException	We failed to berform the upgrade
	 */
	 String installLauncherFiles(
		File	carRoot)
		throws IOException
	{
		return installLauncherFiles(carRoot, SONIC_HOME, false, true, false);
	}
	

	/**
	 * Install the launcher files that are newer than current version, from
	 * the specified (expanded) container CAR root directory into the specified
	 * Sonic home directory. 
	 *
	 * @param carRoot				the CAR's root directory where the CAR files were expanded.
	 * @param sonicHome				the root sonic home
	 * @param ignoreCurrentVersion	if true turns off the logic of comparing version numbers 
	 * 								between the current version and the car version
	 * @param tailorSetupScripts	true if the set up scripts should be tailored to point to the
	 * 								same JRE that was used to invoke the container installation
	 * @param installMFdirectoryJAR true if should install MFdirectory JAR
	 * 
	 * @return	the new version, or null if not upgraded
	 * 
	 * @throws IOException	We failed to berform the upgrade
	 */
	private String installLauncherFiles(
		File	carRoot,
		String	sonicHome,
		boolean	ignoreCurrentVersion,
		boolean	tailorSetupScripts,
		boolean	installMFdirectoryJAR)
		throws IOException
	{
		//	we check against IContainer.CURRENT_LAUNCHER_VERSION which is set
		//	when the container is loaded by the Launcher.
		if (IContainer.CURRENT_LAUNCHER_VERSION == null && !ignoreCurrentVersion)
		{
			// Without a running launcher's version there is nothing to compare against, so no
			// upgrade happens unless the caller bypasses the check.
			return null;
		}
	
		String carVersion = getCarManifestVersion(carRoot);
		if(null == carVersion)
		{
			return null;
		}
	
		try
		{
	        // This runs before the version equality check, so the working directory's script is
	        // brought up to date even when no launcher upgrade follows.
	        upgradeWDScriptsIfNeeded(sonicHome, IContainer.CURRENT_LAUNCHER_VERSION);
	    }
	    catch (IOException e)
	    {
	    	//	we only print this warning
	        System.err.println("WARNING: Might have failed to upgrade a working directory script");
		    // A failure here only warns; the launcher install still proceeds.
		    e.printStackTrace();
	    }
	
		//	nothing to do if the CAR has the version of the running launcher
		if (!ignoreCurrentVersion && carVersion.equals(IContainer.CURRENT_LAUNCHER_VERSION))
		{
			return null;
		}
	
		//	now get the file paths for the copy operations
		//	this is a constant defined in the CAR
		File launcherListFile = new File(carRoot, CAR_LAUNCHER_FILE_LIST);
		
		//	this is the upgraded launcher's path
		String launcherDirName = "Launcher/" + carVersion;
		// The new launcher goes into its own version directory, e.g. "Launcher/10.0", beside the
		// current one rather than over it.
		File updatedLauncherPath = new File(sonicHome, launcherDirName);
		File updatesLauncherMFDirJAR = new File(updatedLauncherPath, "lib/MFdirectory.jar");
		
		//	Check if the current installation has an mfdirectory jar already. If so, install a new one.
		File currentLauncherPath = new File(sonicHome, IContainer.LAUNCHER_DIR);
		File currentLauncherMFDirJAR = new File(currentLauncherPath, "lib/MFdirectory.jar");
		
		//	change the environment specific installation directory
		LauncherInstallManager launchManager = new LauncherInstallManager(
						new File(sonicHome), launcherDirName);
		
		try
		{
			// When another launcher held the lock for the whole wait, nothing is copied here, yet
			// carVersion is still returned and the finally block still runs.
			if(launchManager.startInstall())
			{
				//	copy all the launcher files for the environment to
				//	the current Sonic home
				copyFiles(launcherListFile, carRoot, updatedLauncherPath, ON_WINDOWS);
				
				//	install MFdirectory's JAR file if current installation has one
				if(currentLauncherMFDirJAR.exists() || installMFdirectoryJAR)
				{
					// The JAR is built when the current launcher already has one or the caller
					// asked for it.
					LauncherJARBuilder.createMFdirectoryJAR(carRoot, updatesLauncherMFDirJAR);
				}
				
				if(tailorSetupScripts)
				{
					//	point the setup scripts to the current JRE
					tailorSetupScripts(updatedLauncherPath, ON_WINDOWS);				
				}
				
				//	chmod is only done on non-windows systems
				if (!ON_WINDOWS)
				{
					// This must follow tailoring, because tailoring replaces the setup scripts
					// with newly written files.
					ContainerSetup.unixChmodSHFilesToExecutables(updatedLauncherPath);
				}
			}

			return carVersion;
		}
		finally
		{
			//	remove the scripts that belong to the other platform
			if (tailorSetupScripts && updatedLauncherPath.isDirectory())
			{
				// This runs even when the install failed, removing ".sh" files on Windows and
				// ".bat" files elsewhere throughout the new launcher tree.
				deleteFilesOfType(updatedLauncherPath, ON_WINDOWS? SH_FILE: BAT_FILE);
			}
		
			// Always reached, so a held lock is released on both success and exception.
			launchManager.installDone();
		}
	}
    
    /**
     *  Re-create the working directory's shutdown script from the launcher's template
     *  if the existing script does not contain the 'Tailored variables' marker.
     * 
     * @param sonicHome	SONIC_HOME
     * @param currentLauncherVersion 	the current launcher version
     *  
     * @throws IOException  If failed to read or tailor the script
     */
    private void upgradeWDScriptsIfNeeded (String sonicHome, String currentLauncherVersion)
        throws IOException
    {
   		// Only the shutdown script for the current platform is checked.
   		String scriptName = "shutdowncontainer" + (ON_WINDOWS? BAT_FILE: SH_FILE); 
       	
        File launcherDir = new File(sonicHome, "Launcher/" + currentLauncherVersion); 
        File templatesDir = new File(launcherDir, "container_templates");
        
        //  We check the one script that is common to all environments
        File targetScript = new File(scriptName);
        File srcScript = new File(templatesDir, scriptName);

        //  If the shutdown script is not there, we have nothing to do.
        if (!targetScript.exists())
        	return; 
	    
		//  See if this script is already tailored and if it is - We have nothing to do.
		boolean oldScript = true;
		BufferedReader reader = null;
		
		try
		{
			reader = new BufferedReader (new InputStreamReader(new FileInputStream(targetScript)));
			String srcLine;
			while((srcLine = reader.readLine()) != null)
			{
				// A script containing this text was generated from a template that already has
				// tailored variables.
				if (srcLine.indexOf("Tailored variables") != -1)
				{
					oldScript = false;
					break;
				}
			}
		}
		finally
		{
		    if (reader != null)
                reader.close();
		}
		
		//  If the script is already tailored - we're done
		if (!oldScript)
			return;

		// The old script is removed and regenerated from the running launcher's template in its
		// place.
		targetScript.delete();
		
        File workingDirectory = new File(System.getProperty("user.dir"));
        
        Properties tailorProps = new Properties();
        // No path properties are supplied; only the two plain substitutions below are applied.
        Properties pathProps = new Properties();
      
        tailorProps.setProperty("SONIC_HOME", sonicHome);
        tailorProps.setProperty("WORKING_DIRECTORY", workingDirectory.getAbsolutePath());
        
        ContainerSetup.tailorFile(srcScript, targetScript, tailorProps, pathProps, ON_WINDOWS);

        if (!ON_WINDOWS)
        {
        	// Only the regenerated script is made executable.
        	ArrayList chmodList = new ArrayList();
        	chmodList.add(targetScript);
        	ContainerSetup.unixChmodSHFilesToExecutables(chmodList);
        }	
    }
    
    
	/**
	 * Read the CAR's MANIFEST.MF and returns the launcher version
	 * that the car supports.
	 * 	 
	 * @param archiveRoot	the root directory for an (expanded) CAR archive
	 * 
	 * @return 	the launcher version for this CAR
	 * 
	 * @throws FileNotFoundException	Could not find the MANIFEST file
	 * @throws IOException				We couldn't read the manifest or
	 * 									were missing the info we needed from it
	 */
	private String getCarManifestVersion(File archiveRoot)
		throws FileNotFoundException, IOException
	{
		File manifetFile = new File(archiveRoot, CAR_MANIFEST_FILE);
		if(!manifetFile.exists())
		{
			throw new IOException (
					"The container Archive's " +
					manifetFile.getAbsolutePath() + " does not exist");
		}

		BufferedReader reader = new BufferedReader(
			new InputStreamReader(new FileInputStream(manifetFile)));
	
		try
		{
	    	String srcLine;
	    	while((srcLine = reader.readLine()) != null)
	    	{
				//	skip until we find the appropriate prop
				srcLine = srcLine.trim();
				// The first line containing the label decides the version.
				int labelIndex = srcLine.indexOf(MANIFEST_VERSION_LABEL);
				if(labelIndex == -1)
				{
			    	continue;
				}
				
				//	found it!
				return srcLine.substring(MANIFEST_VERSION_LABEL.length());
			}
			
			// A missing label is an error rather than a null result.
			throw new IOException("Could not find the \"" + MANIFEST_VERSION_LABEL + "\"" +
				" label in \"" + manifetFile.getAbsolutePath() + "\"");
		}
		finally
		{
			//	do not leave the file open
			reader.close();
		}
	}
	
	

	/**
	 * Update the specified container-expanded's CAR MANIFEST version.
	 * 	 
	 * @param archiveRoot	the root directory for an (expanded) CAR archive
	 * @param testVersion	the version to update the EAR with
	 * 
	 * @throws IOException				We couldn't read the manifest or
	 * 									were missing the info we needed from it
	 */
	 public static void setManifestVersionInContainerExpandedArchive(
	 	File archiveRoot,
		String testVersion)
		throws IOException
	{
		File manifetFile = new File(archiveRoot, CAR_MANIFEST_FILE);
		BufferedReader reader = new BufferedReader (
			new InputStreamReader(new FileInputStream(manifetFile)));
	
		File tmpFile = new File(manifetFile.getAbsolutePath() + ".tmp");
		// The rewritten manifest is built in a sibling ".tmp" file and then replaces the original.
		PrintWriter writer = new PrintWriter(new BufferedWriter(
			new FileWriter(tmpFile, false)), true);
			
		String srcLine;
		while(true)
		{
	    	srcLine = reader.readLine();
	    	if(null == srcLine)
	    	{
				//	end of file
				break;
	    	}
	    	// Every line is written back trimmed, not only the version line.
	    	srcLine = srcLine.trim();

	    	//	look for our sought-after property
	    	String newLine = srcLine;
	    	if(srcLine.indexOf(MANIFEST_VERSION_LABEL) != -1)
	    	{
				//	found it
	    		newLine = MANIFEST_VERSION_LABEL + testVersion;
	    	}
	    	
	    	writer.println(newLine);
		}

		//	close the files and delete the old manifest
		reader.close();
		writer.close();
			
		// The original is removed before the rename so that the temp file can take its name.
		manifetFile.delete();
		tmpFile.renameTo(manifetFile);
	}
	
	
	/**
	 * Expand the specified archive into the specified destination directory.
	 * 
	 * @param archiveFile	the archive, assumed to be a JAR file
	 * @param tempRoot		the destination for the expanded files
	 * 
	 * @throws IOException	We had an error while reading/writing files
	 */
	private void expandArchive(
		File	archiveFile,
		File	tempRoot)
		throws IOException
	{
		JarFile jarFile = new JarFile(archiveFile);
		
		//	make sure the destination is empty
		clearDestination(tempRoot);
		
		//	go over all the entries in the archive
		Enumeration<JarEntry> entries = jarFile.entries();
		while(entries.hasMoreElements())
		{
			JarEntry entry = entries.nextElement();

			//	create the file to be copied to
			File copyFile = new File(tempRoot, entry.getName());
			// Canonical paths resolve ".." segments, so an entry such as "../x" is rejected before
			// anything is written outside the temp root.
			if(!isWithinDirectory(tempRoot, copyFile))
			{
				jarFile.close();
				throw new IOException (
					"Archive entry " + entry.getName() + " is outside of " + tempRoot.getAbsolutePath());
			}
			
			//	directory?
			if(entry.isDirectory())
			{
				if(!copyFile.exists())
				{
					if(!copyFile.mkdirs())
					{
						throw new IOException (
							"Could not create " + copyFile.getAbsolutePath());
					}
				}
				continue;
			}
			
			//	copy the file's contents
			copyFileFromJAR(jarFile.getInputStream(entry), copyFile);
		}
		
		//	close the jar
		jarFile.close();		
	}

	/**
	 * Determine if the specified file is located inside the specified directory.
	 * 
	 * @param baseDir	the directory
	 * @param file		the file to check
	 * 
	 * @return true if the file is the directory itself or located beneath it
	 * 
	 * @throws IOException	If the canonical paths cannot be resolved
	 */
	private static boolean isWithinDirectory(File baseDir, File file) throws IOException
	{
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// A base that already ends in a separator, such as a filesystem root, is not given a
		// second one.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		// The separator suffix keeps a sibling such as "/tmp/car2" from passing for base
		// "/tmp/car".
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

	
	/**
	 * Copy the contents of the specified (incoming) stream to the specified file.
	 * 
	 * @param stream	the incoming stream to copy
	 * @param destFile	the file to copy the stream to
	 * 
	 * @throws IOException	On any error
	 */
	private void copyFileFromJAR (
			InputStream	stream,
			File		destFile)
		throws IOException
	{
	
		BufferedInputStream is = new BufferedInputStream (stream, m_buffer.length);
		BufferedOutputStream os = new BufferedOutputStream (
			new FileOutputStream(destFile), m_buffer.length);
		int numRead;
		while(true)
		{
			// read returns -1 at end of stream, which ends the loop.
			numRead = is.read(m_buffer);
			if(numRead <= 0)
			{
				break;
			}		
			os.write(m_buffer, 0, numRead);
		}
		
		is.close();
		os.close();			
	}
	
	/**
	 * Tailor the setup scripts to point to the same JRE that was used to start the container.
	 * 
	 * @param updatedLauncherPath	path path of the upgraded ContainerHost, this is where the setup scripts are located
	 * @param windows	whether a bat file (windows) or a sh file (unix) should be tailored
	 * 
	 * @throws IOException	we failed to copy or read/write any of the files involved in the tailoring process
	 */
	private void tailorSetupScripts(File updatedLauncherPath, boolean windows) throws IOException
	{
		Properties tailorProps = new Properties();
		
		// Lines containing "$JRE$" get the JVM executable that started this process.
		tailorProps.put(JRE_PROP, ContainerSetup.JAVA_EXEC);

		// tailor the setup Unix scripts
		tailorScript(
			new File(updatedLauncherPath, SH_SETUP_SCRIPT),
			new File(updatedLauncherPath, TEMP_SETUP_SCRIPT),
			tailorProps, false);

		// should we also tailor the setup windows scripts?
		if (ON_WINDOWS)
		{
			tailorScript(
				new File(updatedLauncherPath, BAT_SETUP_SCRIPT),
				new File(updatedLauncherPath, TEMP_SETUP_SCRIPT),
				tailorProps, true);
		}
	}

	private void tailorScript(
		File srcFile,
		File tempFile,
		Properties tailorProps,
		boolean batFile)
		throws IOException
	{
		tailorFile(srcFile, tempFile, tailorProps, batFile);
		// The source is deleted first because File.renameTo does not replace an existing file on
		// every platform; both steps must succeed.
		boolean delOk = srcFile.delete();
		boolean renameOk = tempFile.renameTo(srcFile);
		if(!delOk || !renameOk)
		{			
			throw new IOException (
				"Failed to rename " + tempFile.getAbsolutePath() + " to " + srcFile.getAbsolutePath());
		}
	}
	
	/**
	 * Tailor the specified source file and write the tailored file to the target file.
	 * 
	 * @param srcFile		the file that needs to be tailored
	 * @param trgtFile		the tailored file that will be written
	 * @param tailorProps	the properties that will be isnerted into the source file
	 * @param batFile		is this a bat file or a sh file
	 * 
	 * @throws IOException	in case of file manipulation errors
	 */
    private void tailorFile(File srcFile, File trgtFile, Properties tailorProps, boolean batFile)
        throws IOException
    {
		BufferedReader reader = new BufferedReader (new InputStreamReader(new FileInputStream(srcFile)));
		PrintWriter writer = new PrintWriter(new BufferedWriter(
			new FileWriter(trgtFile, false)), true);
			
		String srcLine;
		while(true)
		{
	    	srcLine = reader.readLine();
	    	if(null == srcLine)
	    	{
				//	end of file
				break;
	    	}
	    	
	    	// "REM" is matched after upper-casing, so "rem" and "Rem" lines are also left
	    	// untouched; "#" is unaffected by case.
	    	String commentPrefix = batFile? BAT_COMMENT: SH_COMMENT;
	    	
	    	//	do not tailor comments lines starting with the appropriate
	    	//	comment character
	    	if(srcLine.toUpperCase().startsWith(commentPrefix))
	    	{
	    		writer.println(srcLine);
	    		continue;
	    	}
	    	
	    	//	copy the tailored line to the output stream
	    	writer.println(tailorLine(srcLine, tailorProps));
		}

		//	close the files
		reader.close();
		writer.close();
    }

	/**
	 * Tailor the specified line and return the new tailored line;
	 * 
	 * @param srcLine		the line to be tailored
	 * @param tailorProps	the properties that will be insterted into the line
	 * 
	 * @return the tailored line
	 */
	private String tailorLine(String srcLine,Properties tailorProps)
	{
		Enumeration tailorList = tailorProps.keys();
		String resultLine = srcLine;
		while(tailorList.hasMoreElements())
		{
			String prop = (String)tailorList.nextElement();
			
			//	do we need to tailor this prop? 
			if(srcLine.indexOf(TAILOR_MARKER + prop + TAILOR_MARKER) == -1)
			{
				continue;
			} 

			//	tailor with the specified property
			String val = (String)tailorProps.get(prop);
			String oldString = TAILOR_MARKER + prop + TAILOR_MARKER;
			// Only the first occurrence of a marker in the line is replaced; e.g. "JAVA=$JRE$"
			// with JRE "/opt/java/bin/java" becomes "JAVA=/opt/java/bin/java".
			int start = srcLine.indexOf(oldString);
			resultLine = srcLine.substring(0, start);
			resultLine += val + srcLine.substring(start + oldString.length());
		}

		return resultLine;
	}

	/**
	 * Return the destination file in the containee installation file cache. If the specified
	 * path end with EXT_PACK and if the file does not exist in the file cache, look for a file
	 * with the same name without the EXT_PACK extension.
	 * 
	 * @param rootDir		the root directory of the file cache
	 * @param pathInCache	the path of the destination file
	 *  
	 * @return the destination file inside the file cache, or null if it does not exist
	 */
	static File findCacheFile(File rootDir, String pathInCache)
	{
		// attempt to open the path in the cache
		File cachedFile = new File(rootDir, pathInCache);
		
		// if the file does not exist, and if pathInCache is a packed file then try to
		// load the unpacked file
		if(!cachedFile.exists())
		{			
			if(pathInCache.endsWith(EXT_PACK))
			{
				// For example "lib/a.jar.pack" falls back to "lib/a.jar".
				int trimmedLength = pathInCache.length()-EXT_PACK.length();
				pathInCache = pathInCache.substring(0,trimmedLength);
				cachedFile = new File(rootDir, pathInCache);
				if(!cachedFile.exists())
				{
					return null;
				}
			}
			else
			{
				return null;
			}
		}
		
		return cachedFile;
	}
			
	/**
	 * Copy the files specified in the specified list from the destination map to the
	 * relative destination,
	 *
	 * @param launcherListFile	the properties file specifying which containee files should be downloaded
	 * @param srcDir			the root of the incoming archive
	 * @param destDir			the destination for the copied files
	 * @param windows			are we running on windows?
	 * 
	 * @throws IOException repackaged from the File and Properties operations
	 */
	private void copyFiles(File launcherListFile, File srcDir, File destDir, boolean windows)
		throws IOException
	{
		//	load all the properties
		Properties fileMap = ContainerUtil.readProperties(new FileInputStream(launcherListFile));
		// Properties iteration order is unspecified, so map entries are processed in no particular
		// order.
		Iterator mapIt = fileMap.keySet().iterator();

		while(mapIt.hasNext())
		{
			String targetPath = (String)mapIt.next();
			String srcPath = fileMap.getProperty(targetPath);

			//	skip windows files on non-windows systems
			if(!windows && windowsFile(targetPath))
			{
				continue;
			}
			
			//	get the source file
			File srcFile = findCacheFile(srcDir, srcPath);
					
			//	skip entries whose source is not in the CAR
			if(null == srcFile)
			{
				// Map entries whose source is absent from the CAR are skipped without error.
				continue;
			}
			
			//	check to see if this file needs unpacking prior to being accessed/written
			boolean unpack = srcFile.getName().endsWith(EXT_PACK);
			
			//	directory?
			boolean dirCopy = srcFile.isDirectory();
			
			//	create the destination path 
			File destFile = new File(destDir, targetPath);
			// Map keys containing ".." that leave the launcher directory are rejected before any
			// directory is created.
			if(!isWithinDirectory(destDir, destFile))
			{
				throw new IOException (
					"Map entry " + targetPath + " is outside of " + destDir.getAbsolutePath());
			}
			// For a directory the destination itself is created; for a file only its parent.
			File destParent = dirCopy? destFile: destFile.getParentFile();
			if(!destParent.exists())
			{	
				if(!destParent.mkdirs())
				{
					throw new IOException (
						"Failed to create destination directory " +
						destDir.getAbsolutePath());
				}
			}

			//	dir?
			if(dirCopy)
			{
				copyDirectory(srcFile, destFile);
				continue;	//	directory copy has already copied sub-elements
			}

			if(unpack)
			{
				unpack(srcFile, destFile);
			}
			else
			{
				copyFile(srcFile, destFile);	//	copy a single file
			}
		}
	}

	private void unpack(File srcFile, File destFile) throws IOException {
		Pack200.Unpacker unpacker = Pack200.newUnpacker();
		FileOutputStream fos = new FileOutputStream(destFile);
		// The entries are written as a JAR; closing jout also closes fos.
		JarOutputStream jout = new JarOutputStream(new BufferedOutputStream(fos));
		unpacker.unpack(srcFile, jout);
		jout.close();
	}

	/** 
	 * Delete the specified directory, and all of its sub-directories (if any).
	 * 
	 * @param fileToDelete	the directory to delete
	 */
	private void clearDestination(File fileToDelete)
	{
		//	is the target a directory?
		if(fileToDelete.isDirectory())
		{
			String[] files = fileToDelete.list();
			for(int i = 0; i < files.length; i++)
			{
				// Children are removed first, because File.delete fails on a non-empty directory.
				clearDestination(new File(fileToDelete, files[i]));
			}
			fileToDelete.delete();
		}
		else
		{
			fileToDelete.delete();	
		}
	}

	/** 
	 * Delete all fiels of the specified type in the specified directory.
	 * The search includes sub-directories in the specified directory.
	 * 
	 * @param directory	the directory to search for the files
	 * @param type		the extension type specifying the
	 * 					file to be deleted (including the '.')
	 */
	private void deleteFilesOfType(File directory, String type)
	{
		String[] files = directory.list();
		for(int i = 0; i < files.length; i++)
		{
			File child = new File(directory, files[i]);
			//	matching extention?
			if(files[i].endsWith(type))
			{
				// A matching directory is only removed if it is empty, since File.delete does not
				// recurse.
				child.delete();
			}
			else if(child.isDirectory())
			{
				deleteFilesOfType(child, type);
			}
		}
	}

	/**
	 * Deterine if the specified file is on non-windows platforms.
	 * 
	 * @param path	the file's path
	 * 
	 * @return true if the file should not be copied on non-windows platforms 
	 */
	private boolean windowsFile(String path)
	{
		//	skip windows services when on non-windows platform
		if(path.startsWith(WINSERVICE_DIR))
		{
			// Matches any path starting with "winservice", including the directory itself.
			return true;
		}
		
		return path.endsWith(BAT_FILE);
	}

	
	/**
	 * Copy the contents of the source directory to the destination
	 * directory.
	 * 
	 * @param srcDir	the source containing files/sub-directories
	 * @param destDir	the destination for the source contents
	 *
	 * @throws IOException On any error
	 */
	private void copyDirectory(File srcDir, File destDir) throws IOException
	{
		String[] files = srcDir.list();
		for(int i = 0; i < files.length; i++)
		{
			File srcChild = new File(srcDir, files[i]);
			File destChild = new File(destDir, files[i]);
			if(srcChild.isDirectory())
			{
				if(!destChild.exists() && !destChild.mkdirs())
				{
					throw new IOException (
						"Failed to create destination directory " +
						destChild.getAbsolutePath());
				}
				copyDirectory(srcChild, destChild);
			}
			else
			{
				copyFile(srcChild, destChild);
			}
		}
	}


	
	/**
	 * Copy the specified file to the destination file - both files may not be a directory.
	 * 
	 * @param srcFile	the file to be copied
	 * @param destFile	the destination of the copied file
	 *
	 * @throws IOException On any error
	 */
	private void copyFile(
			File	srcFile,
			File	destFile)
		throws IOException
	{
		// All copies in an instance share m_buffer, so an instance must not copy on several
		// threads at once.
		copyFile(srcFile, destFile, m_buffer);
	}

	
	/**
	 * Copy the specified file to the destination file - both files may not be a directory.
	 * 
	 * @param srcFile	the file to be copied
	 * @param destFile	the destination of the copied file
	 * @param buffer	the buffer to use to copy the file
	 *
	 * @throws IOException On any error
	 */
	static void copyFile(
			File	srcFile,
			File	destFile,
			byte[]	buffer)
		throws IOException
	{
		RandomAccessFile src = new RandomAccessFile(srcFile, "r");
		// Mode "rw" creates a missing file but does not truncate an existing one, which is why the
		// length is reset after copying.
		RandomAccessFile dest = new RandomAccessFile(destFile, "rw");
		int numRead;
		do
		{
			numRead = src.read(buffer);
			if(numRead > 0)
			{
				dest.write(buffer, 0, numRead);
			}
		} while(numRead >= buffer.length);

		//	drop any leftover content of a previously longer destination
		dest.setLength(dest.getFilePointer());

		src.close();
		dest.close();
	}
}
