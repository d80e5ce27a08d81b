package com.bradetec.mf.framework.agent.ci;

/**
 * Purpose: Externalize some container-specific data that will always be
 * available.
 */
final class DeployContainerResources extends ContainerResources
{
    /**
     * No archive paths are set; only the boot file name and a logger are provided.
     */
    public DeployContainerResources(String dsBootFileName)
    {
        //
        //  This is not an actual image...
        //
        m_logicalArchivePath    = null;
        m_dsArchivePath         = null;

        m_dsBootFileName        = dsBootFileName;

        //
        //  To fake a CILogger, pass in null as the root for
        //  absolute file paths.
        //
        m_logger = new CILogger(null);
    }


    @Override
    public void initLogger(String logFilePath, String containerName)
        throws Exception
    {
        ((CILogger) m_logger).initLog(logFilePath, containerName);
    }
}
