/*
 * Serves the host-manager interface of a running container: most public methods turn a remote
 * request into local file, directory or process work and report the outcome as a RemoteCallResult
 * or a result carrying bytes, catching failures instead of throwing them. Container setup and
 * launcher installation are refused unless IContainer.CURRENT_LAUNCHER_VERSION is set; setup goes
 * to ContainerSetup, and launchContainer then finds the prepared directory named domain.container
 * under a containers directory and starts its script through remoteExec. File transfer wraps
 * contents as zip bytes through ZipSerializer, while downloads pull directory-service blobs chunk
 * by chunk into a file and can then expand them. The domain name, canonical container name and
 * ContainerDS handle are fixed at construction and shared by all calls.
 */
package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.runtime.IFileDescriptor;
import com.bradetec.mf.common.runtime.IRemoteCallResult;
import com.bradetec.mf.common.runtime.IRemoteExecResult;
import com.bradetec.mf.common.runtime.impl.ExecUtility;
import com.bradetec.mf.common.runtime.impl.FileDescriptor;
import com.bradetec.mf.common.runtime.impl.RemoteCallResult;
import com.bradetec.mf.common.runtime.impl.RemoteCallResultWithData;
import com.bradetec.mf.common.util.ZipSerializer;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.IHostManager;
import com.bradetec.mf.framework.agent.ci.LauncherContainerDriver;
import com.bradetec.mf.framework.agent.ci.LauncherFilesInstaller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Set;

import progress.message.net.ProgressInetAddress;

/************************************************************************************
 * Implementation of the IHostManager interface: sets up, launches and removes
 * containers on the local host and gives remote access to its files and processes.
 ***********************************************************************************/
class HostManager implements IHostManager {

	/**
	 * Comma-separated host list that, when set as a system property, replaces address discovery in
	 * getAllHostnamesAndIPs.
	 */
	private static final String BRADETEC_MF_HM_HOSTNAMES_PROPERTY = "bradetec.mf.hm.hostnames";
	/**
	 * Resolved once at class load from the bradetec.home property, falling back to the current
	 * directory; used by launchContainer without a home argument and by removeContainer.
	 */
	private static final File SONIC_CONTAINERS_DIR = ContainerSetup.findSonicContainersDir(new File(System.getProperty("bradetec.home", ".")));
	/**
	 * Base name of the launch script; launchContainerInternal adds a platform suffix, giving
	 * launchcontainer.bat on Windows or launchcontainer_batch.sh elsewhere.
	 */
	private static final String LAUNCH_CONTAINER_SCRIPT = "launchcontainer";
    private static final String CONTAINER_LAUNCH_FAILED_TEXT = "com.bradetec.mf.framework.agent.HostManager.launchContainer failed: ";
    private static final String LOG_EXIT_TEXT = "Exiting...";
    /**
     * Appended to domain.container to form the log file name in removeContainer.
     */
    private static final String FILELOG_SUFFIX = ".log";
	
	/**
	 * Directory-service handle taken from the container; source of the container configuration in
	 * setupContainer and of blob chunks in downloads.
	 */
	private final ContainerDS m_directory;
	/**
	 * Logical name used to look up this container's configuration element in the directory
	 * service.
	 */
	private final String m_containerCanonicalName;
	/**
	 * Prefix of every container directory name, joined with a dot to the container name, e.g.
	 * domain D and container C give directory D.C.
	 */
	private final String m_domainName;
	private final ContainerImpl m_containerImpl;
	
	/**
	 * The DS handle is taken from containerImpl here, so containerImpl must be non-null and able
	 * to hand out its DS at construction time.
	 */
	HostManager(String domainName, String containerCanonicalName, ContainerImpl containerImpl) {
		m_containerImpl = containerImpl;
		m_directory = m_containerImpl.getDS();
		m_domainName = domainName;
		m_containerCanonicalName = containerCanonicalName;
	}

	@Override
	public IRemoteCallResult installLauncher(String targetSonicHome) {
	    // A null launcher version means this container was not started from a launcher install, so
	    // there are no launcher files to work from.
	    if (IContainer.CURRENT_LAUNCHER_VERSION == null)
        {
            return new RemoteCallResult(false, "com.bradetec.mf.framework.agent.HostManager.installLauncher failed: This container was not started from launcher install");
        }
        try
        {
            new LauncherFilesInstaller().installLauncherFiles(
                    new File (System.getProperty("bradetec.mf.container_archive_root")),
                    new File(targetSonicHome));
            return new RemoteCallResult(true, null);
        }
        catch (Throwable t)
        {
            return new RemoteCallResult(false, ContainerUtil.printStackTrace(t, "com.bradetec.mf.framework.agent.HostManager.installLauncher failed:"));
        }	    
	}
	
    @Override
    public IRemoteCallResult setupContainer(String containerDSPath, Properties unconfiguredProps, String INIEncryptionPassword)
    {
        if (IContainer.CURRENT_LAUNCHER_VERSION == null)
        {
            return new RemoteCallResult(false, "com.bradetec.mf.framework.agent.HostManager.setupContainer failed: This container was not started from launcher install");
        }
        try
        {
            File launcherFilesPath = new File (Agent.BRADETEC_HOME, IContainer.LAUNCHER_DIR);
            IElement containerConfig = m_directory.getElementByLogicalName(m_containerCanonicalName, containerDSPath);
            File destDir = ContainerSetup.setupContainer(containerDSPath, containerConfig, launcherFilesPath.getAbsolutePath(), unconfiguredProps, null, INIEncryptionPassword);
            return new RemoteCallResult(true, destDir.getCanonicalPath());
        }
        catch (Throwable t)
        {
            return new RemoteCallResult(false, ContainerUtil.printStackTrace(t, "com.bradetec.mf.framework.agent.HostManager.setupContainer failed:"));
        }
    }
	
    @Override
    public IRemoteCallResult setupContainer(Properties properties, String INIEncryptionPassword)
    {
        return setupContainerInternal (Agent.BRADETEC_HOME, IContainer.LAUNCHER_DIR, properties, INIEncryptionPassword);
    }
    
    @Override
    public IRemoteCallResult setupContainer(String sonicHome, String launcherVesrion, Properties properties, String INIEncryptionPassword)
    {
        String launcherDirectory = (launcherVesrion != null)
            ? "Launcher/" + launcherVesrion
            : IContainer.LAUNCHER_DIR;
        return setupContainerInternal (sonicHome, launcherDirectory, properties, INIEncryptionPassword);
    }
    
    /**
     * Shared by the properties-based overloads: resolves the launcher directory against sonicHome,
     * builds the container from properties, and returns the canonical destination path as the
     * message on success.
     */
    private IRemoteCallResult setupContainerInternal(String sonicHome, String launcherDirectory, Properties properties, String INIEncryptionPassword)
    {
        if (IContainer.CURRENT_LAUNCHER_VERSION == null)
        {
            return new RemoteCallResult(false, "com.bradetec.mf.framework.agent.HostManager.setupContainer failed: This container was not started from launcher install");
        }
        try
        {
            File launcherFilesPath = new File (sonicHome, launcherDirectory);
            File destDir = ContainerSetup.setupContainer(launcherFilesPath.getAbsolutePath(), properties, INIEncryptionPassword);
            return new RemoteCallResult(true, destDir.getCanonicalPath());
        }
        catch (Throwable t)
        {
            return new RemoteCallResult(false, ContainerUtil.printStackTrace(t, "com.bradetec.mf.framework.agent.HostManager.setupContainer failed:"));
        }
    }
    
    @Override
    public IRemoteCallResult deleteFiles(String pathOfdirectoryOrFile, Boolean deleteContentArg)
	{
		File fileToDelete = new File(pathOfdirectoryOrFile);
		boolean deleteContent = (deleteContentArg == null) ? false : deleteContentArg;
		
		if (!fileToDelete.exists())
		{
			return new RemoteCallResult(true, null);
		}
		
		// Files and empty directories are deleted even when deleteContent is false; only a
		// directory with entries needs the flag.
		if (!deleteContent && (fileToDelete.isDirectory()) && fileToDelete.listFiles().length > 0){
            return new RemoteCallResult(false, fileToDelete.getAbsolutePath()  + " is not empty");
        }
		
		// deleteFile keeps going after a failure, so a false result may leave part of the tree
		// already removed.
		if (deleteFile(fileToDelete)){
            return new RemoteCallResult(true, null);	        
	    } 
		return new RemoteCallResult(false, "Failed to delete " + fileToDelete.getAbsolutePath());
	}
	
    @Override
    public IRemoteCallResult launchContainer(String containerName, Boolean launchAsWindowsService)
    {
        return launchContainerInternal(SONIC_CONTAINERS_DIR, containerName, launchAsWindowsService);
    }
    
    @Override
    public IRemoteCallResult launchContainer(String sonicHome, String containerName, Boolean launchAsWindowsService)
    {
        try
        {
            return launchContainerInternal(ContainerSetup.findSonicContainersDir(new File(sonicHome)), containerName, launchAsWindowsService);
        }
        catch (Throwable t)
        {
            return new RemoteCallResult(false, ContainerUtil.printStackTrace(t, "com.bradetec.mf.framework.agent.HostManager.launchContainer failed:"));
        }
    }
    
    /**
     * Starts the container prepared in containersDir/domain.container, choosing script and command
     * line by platform and service flag; it succeeds only if the command could be run and exited
     * with code 0.
     */
    private IRemoteCallResult launchContainerInternal(File containersDir, String containerName, Boolean launchAsWindowsServiceArg )
    {
        boolean launchAsWindowsService = (launchAsWindowsServiceArg == null) ? false : launchAsWindowsServiceArg.booleanValue();
        File workingDir = new File (containersDir, m_domainName + "." + containerName);
        // A missing path and a plain file both fail here with the same "does not exist" message.
        if (!workingDir.exists() || !workingDir.isDirectory())
        {
            return new RemoteCallResult(false, workingDir.getAbsolutePath() + " does not exist");
        }
        
        if (!workingDir.isDirectory())
        {
            return new RemoteCallResult(false, workingDir.getAbsolutePath() + " is not a directory");
        }
        
        File launchScript = null;
	    // Output target passed to the Unix script unless a per-container .out file is chosen
	    // below; the Windows command lines do not use it.
	    String outputFileName = "/dev/null";
        if (launchAsWindowsService)
        {
            // Service mode needs winservice.bat, which is only meaningful on Windows, so other
            // platforms are refused before any script lookup.
            if (!ContainerSetup.ON_WINDOWS)
            {
                return new RemoteCallResult(false, "The container can be launched as a Windows Service on Windows only");
            }
            launchScript = new File(workingDir, "winservice.bat");
        }
        else if (ContainerSetup.ON_WINDOWS)
        {
            launchScript = new File(workingDir, LAUNCH_CONTAINER_SCRIPT + ".bat");
        }
        else //*nix
        {
            launchScript = new File(workingDir, LAUNCH_CONTAINER_SCRIPT + "_batch.sh");
            // Setting the system property sonic.mf.no_batch_output to true keeps output at
            // /dev/null; otherwise it goes to workingDir/<containerName>.out, e.g. C.out for
            // container C.
            if (!Boolean.getBoolean("sonic.mf.no_batch_output"))
            {
                File outputFile = new File(workingDir, containerName + ".out");
                outputFileName = outputFile.getAbsolutePath();
            }
        }
        
        if (!launchScript.exists())
        {
            return new RemoteCallResult(false, launchScript.getAbsolutePath() + " does not exist");
        }
        
        // Windows forms quote the script path so paths with spaces survive cmd.exe; the service
        // form passes /start to winservice.bat, the plain form uses start to open a separate
        // cmd.exe for the script, and on Unix the script's only argument is the output file path.
        ArrayList<String> exeCmd = new ArrayList<String>();
        if (launchAsWindowsService)
        {
            exeCmd.add("cmd.exe");
            exeCmd.add("/C");
            exeCmd.add("\"" + launchScript.getAbsolutePath() + "\"");
            exeCmd.add("/start");
        }
        else if (ContainerSetup.ON_WINDOWS)
        {
            exeCmd.add("cmd.exe");
            exeCmd.add("/C");
            exeCmd.add("start");
            exeCmd.add("cmd.exe");
            exeCmd.add("/C");
            exeCmd.add("\"" + launchScript.getAbsolutePath() + "\"");
        }
        else //*nix
        {
            exeCmd.add(launchScript.getAbsolutePath());
            exeCmd.add(outputFileName);
        }
        // No environment override and no stdin bytes; the container directory is the working
        // directory.
        IRemoteExecResult result = remoteExec(exeCmd.toArray(new String[exeCmd.size()]), null, workingDir.getAbsolutePath(), null);
        // Separates a command that could not be run at all from one that ran but exited non-zero;
        // the second message includes the process output formatted by ExecUtility.
        if (!result.isSuccessful())
        {
            return new RemoteCallResult(false, CONTAINER_LAUNCH_FAILED_TEXT + result.getOutput());
        }
        if (result.getExitCode() != 0)
        {
            return new RemoteCallResult(false, CONTAINER_LAUNCH_FAILED_TEXT + ExecUtility.execResultOutputToString(result));
        }
        return new RemoteCallResult(true, null);
    }
	
    @Override
    public IRemoteCallResult removeContainer(String containerName)
	{
        String fullContainerName = m_domainName + "." + containerName;
        File workingDir = new File (SONIC_CONTAINERS_DIR, fullContainerName);
        String logNameBasename = fullContainerName + FILELOG_SUFFIX;
        // A relative log location is resolved against the container's working directory.
        File logDir = getContainerLogDirectory(workingDir, logNameBasename);
        if (!logDir.isAbsolute())
        {
            logDir = new File (workingDir, logDir.getPath());
        }
        new File(logDir, logNameBasename); 
	    StringBuilder output = new StringBuilder();
        try
        {
            // An exception from shutdown ends the removal before anything is deleted.
            LauncherContainerDriver.shutdownLocalContainer(workingDir, true, true);
        }
        catch (Exception e)
        {
            return new RemoteCallResult(false, "com.bradetec.mf.framework.agent.HostManager.removeContainer failed in shutdownLocalContainer: " + e.toString());
        }
	    // The wait result is not checked, and a failed /remove is only reported in the output;
	    // directory deletion still follows.
	    if (ContainerSetup.ON_WINDOWS)
	    {
	        String winserviceScriptName = new File (workingDir, "winservice.bat").getAbsolutePath();
	        String waitCmd[] = {winserviceScriptName, "/wait_for_stop"};
	        remoteExec(waitCmd, null, workingDir.getAbsolutePath(), null);
	        String removeCmd[] = {winserviceScriptName, "/remove"};
	        IRemoteExecResult removeResult = remoteExec(removeCmd, null, workingDir.getAbsolutePath(), null);
	        if (removeResult.isSuccessful())
	        {
	            output.append(new String(removeResult.getProcessStdOutput()));
	        }
	        else
	        {
	            output.append("winserve /remove failed with:\n");
	            output.append(removeResult.getOutput());
	            output.append('\n');
	        }
	    }
	    
        boolean ok = deleteFile(workingDir);
        if (!ok)
        {
            output.append("Failed to delete directory \"" + workingDir.getAbsolutePath() + "\"");
        }
        // The message stays null when nothing was collected, e.g. on a non-Windows host whose
        // directory was deleted cleanly.
        return new RemoteCallResult(ok, output.length() > 0 ? output.toString() : null);
	}
    
    /**
     * Takes the trimmed first line of workingDir/log_location as the log directory; a missing
     * file, an empty or blank first line, or a read error falls back to
     * workingDir/<logNameBasename>. A first line of "  logs  " gives the relative path logs, which
     * the caller resolves against workingDir.
     */
    private File getContainerLogDirectory(File workingDir, String logNameBasename)
    {
        File logDir = null;
        final File LOG_LOCATION_FILE = new File(workingDir, "log_location");
        if (LOG_LOCATION_FILE.exists())
        {
            try
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(LOG_LOCATION_FILE)));
                String line;
                try
                {
                    line = reader.readLine();
                    if (line != null)
                    {
                        line = line.trim();
                        if (line.length() > 0)
                        {
                            logDir = new File (line);
                        }
                    }
                }
                finally
                {
                    // Closed in finally so the reader is released even when readLine throws.
                    reader.close();
                }
            }
            catch (IOException e)
            {
            }
        }
        // Read failures are swallowed above and land here with the default location.
        if (logDir == null)
        {
            logDir = new File (workingDir, logNameBasename);
        }
        return logDir;
    }
	
    @Override
    public Properties getJVMProperties()
	{
		// Returns this JVM's live system property set, not a snapshot.
		return System.getProperties();
	}

    @Override
    public IRemoteCallResult bytesToFile(byte[] src, String destinationFilePath, Boolean rewriteIfExistsArg)
	{
        boolean rewriteIfExists = (rewriteIfExistsArg == null) ? false : rewriteIfExistsArg.booleanValue();
        try {
	        File destinationFile = new File (destinationFilePath);
	        if (destinationFile.exists() && !rewriteIfExists){
	            return new RemoteCallResult(false, "com.bradetec.mf.framework.agent.HostManager.bytesToFile failed: " + destinationFilePath + " already exists");
	        }
	        if (destinationFile.exists())
	        {
	            // deleteObsolete reports nothing, so existence is checked again to detect a
	            // partial delete.
	            deleteObsolete(destinationFile);
	            if (destinationFile.exists())
	            {
		            return new RemoteCallResult(false, "com.bradetec.mf.framework.agent.HostManager.bytesToFile failed: Could not delete" + destinationFilePath);
	            }
	        }
	        new ZipSerializer(destinationFile.getParentFile()).expandZipFromBytes(src, destinationFile.getName());
	        return new RemoteCallResult(true, null);
	    }
	    catch (Throwable t){
            return new RemoteCallResult(false, ContainerUtil.printStackTrace(t, "com.bradetec.mf.framework.agent.HostManager.bytesToFile failed to unzip into \"" + destinationFilePath + "\":"));	       
        }
	}
	
    @Override
    public RemoteCallResultWithData fileToBytes(String srcFilePath)
	{
	    try {
	        File srcFile = new File(srcFilePath);
	        if (!srcFile.exists()){
	            return new RemoteCallResultWithData(false, "com.bradetec.mf.framework.agent.HostManager.fileToBytes failed: " + srcFilePath + " does not exist", null);
	        }
            byte[] zipBytes = new ZipSerializer(srcFile.getParentFile()).zipFileOrDir(srcFile.getName());
            return new RemoteCallResultWithData(true, null, zipBytes);	            
	    }
	    catch (Throwable t){
	        return new RemoteCallResultWithData(false, ContainerUtil.printStackTrace(t, "com.bradetec.mf.framework.agent.HostManager.fileToBytes failed to zip \"" + srcFilePath + "\":"), null);	        
	    }
    }
	
    @Override
    public IRemoteCallResult downloadFileFromDS(String dsFilePath, String destinationFilePath, Boolean rewriteIfExistsArg, 
            Boolean expandZipArg)
	{
        boolean expandZip = (expandZipArg == null) ? false : expandZipArg.booleanValue();
        boolean rewriteIfExists = (rewriteIfExistsArg == null) ? false : rewriteIfExistsArg.booleanValue();
        if (expandZip) {
            return downloadAndExpand (dsFilePath, destinationFilePath, rewriteIfExists);
        }

        return downloadToFile(dsFilePath, destinationFilePath, rewriteIfExists);
	}
    
    /**
     * Downloads into a sibling temp file named <name>.tmp and expands it to the destination. The
     * temp file is deleted before the download and again in finally, so neither a leftover from an
     * earlier run nor a failed expansion leaves it behind.
     */
    private IRemoteCallResult downloadAndExpand(String dsFilePath, String destinationPath, boolean rewriteIfExists ) {
        File destinationFile = new File (destinationPath);
        if (destinationFile.exists())
        {
            if (!rewriteIfExists)
            {
                return new RemoteCallResult(false, "com.bradetec.mf.framework.agent.HostManager.downloadFileFromDS failed: " + destinationPath + " already exists");
            }               
            deleteObsolete(destinationFile);
            if (destinationFile.exists())
            {
                return new RemoteCallResult(false, "com.bradetec.mf.framework.agent.HostManager.downloadFileFromDS failed: Could not delete" + destinationPath);
            }
        }
        
        // Made absolute so getParentFile is not null for a bare name such as x, which has no
        // parent component.
        File absolutePathFile = new File(destinationFile.getAbsolutePath());
        File hostDir = absolutePathFile.getParentFile();
        String fileName = absolutePathFile.getName();
        
        File tmpDownloadFile = new File (hostDir, fileName + ".tmp");
        tmpDownloadFile.delete();

        IRemoteCallResult result = downloadFileFromDSInternal(dsFilePath, tmpDownloadFile);
        if (!result.isSuccessful())
        {
            return result;
        }
        try 
        {
            new ZipSerializer(hostDir).expandZip(tmpDownloadFile, destinationFile);        
        }
        catch (Throwable t)
        {
            return new RemoteCallResult(false, ContainerUtil.printStackTrace(t, "com.bradetec.mf.framework.agent.HostManager.downloadFileFromDS failed to unzip into \"" + absolutePathFile.getPath() + "\": "));    
        }
        finally
        {
            tmpDownloadFile.delete();
        }
    
        return new RemoteCallResult(true, null);
    }

    /**
     * Refuses an existing directory even when rewriting is allowed, and deletes an existing file
     * first, because RandomAccessFile in rw mode does not truncate and would keep old bytes past
     * the new length.
     */
    private IRemoteCallResult downloadToFile(String dsFilePath, String destinationFilePath, boolean rewriteIfExists) {
        File destinationFile = new File (destinationFilePath);
        if (destinationFile.exists() && !rewriteIfExists){
            return new RemoteCallResult(false, "com.bradetec.mf.framework.agent.HostManager.downloadFileFromDS failed: " + destinationFilePath + " already exists");
        }
        if (destinationFile.exists() && destinationFile.isDirectory())
        {
            return new RemoteCallResult(false, "com.bradetec.mf.framework.agent.HostManager.downloadFileFromDS failed: " + destinationFilePath + " is a directory");
        }
        if (destinationFile.exists() && !destinationFile.delete())
        {
            return new RemoteCallResult(false, "com.bradetec.mf.framework.agent.HostManager.downloadFileFromDS failed: Could not delete" + destinationFilePath);
        }
        return downloadFileFromDSInternal(dsFilePath, destinationFile);
    }
	
    /**
     * Creates missing parent directories of filePath and fails with an IOException when mkdirs
     * cannot create them.
     */
    private void createParents(final File filePath) throws IOException
    {
        File parentPath = filePath.getParentFile();
        if (!parentPath.exists())
		{
			if (!parentPath.mkdirs())
			{
			    throw new IOException (" \"" + parentPath.getAbsolutePath() + "\" does not exist and cannot be created");
			}
		}
    }

    /**
     * Copies the DS file by requesting blobs at a growing offset: chunks of 100 and 40 bytes are
     * requested at offsets 0 and 100, and the request at 140 returns empty and ends the loop. On
     * any failure the partial file is deleted after closing.
     */
    private IRemoteCallResult downloadFileFromDSInternal(String dsFilePath, File destinationFile)
    {
        IRemoteCallResult remoteCallResult = null;
        RandomAccessFile dest = null;
        boolean success = false;
        try
        {
            createParents(destinationFile);
            dest =new RandomAccessFile (destinationFile, "rw");
            int offset = 0;
            // Read the DS file chunk by chunk until an empty chunk is returned
            while (true)
            {
                IBlob blob = m_directory.getFSBlob(dsFilePath, false, offset);
                byte[] bytes = blob.getBlobBytes();
                if (bytes != null && bytes.length != 0)
                {
                    dest.write(bytes);
                    offset += bytes.length;
                }
                else
                {
                    // Only this branch sets success, so the finally block keeps the file only when
                    // the whole stream was read.
                    success = true;
                    remoteCallResult = new RemoteCallResult(true, null);
                    break;
                }
            }
        }
        catch (Throwable t)
        {
            // The finally block still runs after this return, closing and deleting the partial
            // file.
            return new RemoteCallResult(false, ContainerUtil.printStackTrace(t, "com.bradetec.mf.framework.agent.HostManager.downloadFileFromDS failed:"));
        }
        finally
        {
            if (dest != null)
            {
                try
                {
                    dest.close();
                    if (!success)
                    {
                        destinationFile.delete();
                    }
                }
                catch (Throwable t)
                {
                    // Replaces the success result when closing fails after a complete read.
                    remoteCallResult = new RemoteCallResult(false, ContainerUtil.printStackTrace(t, "com.bradetec.mf.framework.agent.HostManager.downloadFileFromDS close failed:"));
                }
            }
        }
        return remoteCallResult;
    }
    
    /**
     * Removes a file or directory tree depth-first, ignoring individual failures; callers check
     * existence afterwards.
     */
    private void deleteObsolete (File fileToDelete)
    {
        if (fileToDelete.isDirectory())
        {
            String[] files = fileToDelete.list();
            for (int i = 0; i < files.length; i++)
            {
                deleteObsolete (new File (fileToDelete, files[i]));
            }
            fileToDelete.delete();
        }
        else
        {
            fileToDelete.delete();
        }
    }
    
	@Override
	public IFileDescriptor[] listDirectory(String dirPath)
	{
		File dir = new File (dirPath);
		
		
		if (!dir.exists() || !dir.isDirectory())
		{
		    return null;
		}
		
		File[] files = dir.listFiles();
		
		IFileDescriptor[] resultList = new IFileDescriptor[files.length];
		for (int i = 0; i < files.length; i++)
		{
			resultList[i] = new FileDescriptor(new File(files[i].getAbsolutePath()));
		}
		return resultList;
	}
	
	@Override
	public IRemoteExecResult remoteExec(String[] cmdarray, String[] envp, String workDirPath, byte[] inputBytes)
	{
        return ExecUtility.exec(cmdarray, envp, workDirPath, inputBytes);
	}

	/**
	 * Deletes depth-first, since a directory can only be removed once its contents are gone;
	 * unlike deleteObsolete it reports false if any single delete failed, yet still tries all
	 * remaining entries.
	 */
	private boolean deleteFile (File fileToDelete)
	{
		boolean ok = true;
		if (fileToDelete.isDirectory())
		{
			String[] files = fileToDelete.list();
			for (int i = 0; i < files.length; i++)
			{
			    if (!deleteFile (new File (fileToDelete, files[i])))
				{
			        ok = false;
				}
			}
			if (!fileToDelete.delete())
			{
			    ok = false;
			}
		}
		else
		{
			if (!fileToDelete.delete())
			{
			    ok = false;
			}
		}
		return ok;
	}

	@Override
	public String[] getAllHostnamesAndIPs(Boolean includeLoopback)
	{
	    String hostnames = System.getProperty(BRADETEC_MF_HM_HOSTNAMES_PROPERTY);
	    if (null != hostnames)
	    {
	        return hostnames.split(",");
	    }
	    
		Set<String> hostnamesAndIps = ProgressInetAddress.getAllHostnamesAndIps(includeLoopback);
		return hostnamesAndIps.toArray(new String[hostnamesAndIps.size()]);
	}

}
