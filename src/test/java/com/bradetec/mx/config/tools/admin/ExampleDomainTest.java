package com.bradetec.mx.config.tools.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.framework.agent.ContainerUtil;
import com.bradetec.mf.framework.agent.ci.LaunchContainer;
import com.bradetec.mf.framework.agent.ci.LocalDirectoryService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The README's example domain (the folder example/) made with the project's programs as a user runs
 * them (child JVMs): the local directory service created, the shipped types and the storage hints
 * seeded, the beans imported, the seed file read, the containers' boot files exported; the launcher
 * takes the boot file of the container that hosts the directory service.
 */
public class ExampleDomainTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * Runs one of the project's programs in a child JVM with this test's classpath, the EC2 checks
     * turned off, and the temporary folder as its working directory. Stdout and stderr come back
     * merged.
     */
    private String run(String input, String[] args) throws Exception
    {
        ArrayList command = new ArrayList(Arrays.asList(new String[] {
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dbradetec.mf.skipEC2Checks=true",
            "-cp", System.getProperty("java.class.path") }));
        command.addAll(Arrays.asList(args));
        // Relative arguments such as "ds.xml" and "." resolve in the temporary folder because it
        // is the child's working directory.
        Process p = new ProcessBuilder(command).directory(m_tmp.getRoot()).redirectErrorStream(true).start();
        if (input != null)
        {
            p.getOutputStream().write(input.getBytes());
        }
        // Stdin is always closed, even with no input, so a program that reads commands sees end of
        // input and does not block.
        p.getOutputStream().close();
        // All output is read before waitFor. A child that fills the pipe buffer would otherwise
        // block and never exit.
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    @Test
    public void theExampleDomainIsMadeWithTheProgramsAndItsBootFilesLaunch() throws Exception
    {
        String example = new File("example").getAbsolutePath();
        File dir = m_tmp.getRoot();
        // Every step below names this copy by the relative path "ds.xml".
        Files.copy(new File(example, "ds.xml").toPath(), new File(dir, "ds.xml").toPath());
        String types = new File(getClass().getResource("/com/bradetec/mf/mgmtapi/config/types/types.lst").toURI()).getPath();
        // Each run waits for its child to exit, so the steps happen strictly in this order.
        run(null, new String[] { LocalDirectoryService.class.getName(), ".", "create" });
        run(null, new String[] { ConfigTypesSeeder.class.getName(), types, "ds.xml" });
        run(null, new String[] { StorageHintsSeeder.class.getName(), example + "/hints.lst", "ds.xml" });
        run(null, new String[] { DirectoryImportUtility.class.getName(), "-url", "ds.xml", "-password", "", "-input", example + "/beans" });
        // dump-ds writes ct1/ct1.xml, so the folder must exist first.
        new File(dir, "ct1").mkdir();
        // One command per line. The list output indents each path by four spaces, and the
        // assertions below rely on that.
        String out = run("connect ds.xml,Administrator,\"\",Domain1\nseed-ds " + example + "/domain.seed\nlist /Containers\n"
                         + "dump-ds /Containers/DSContainer DSContainer.xml\ndump-ds /Containers/ct1 ct1/ct1.xml\n"
                         + "import-file /Files/ds.xml ds.xml\nlist /Files\n",
                         new String[] { ConfigCommandLine.class.getName() });
        // Any "Error" anywhere in the merged output fails the test. The output is the assertion
        // message.
        assertFalse(out, out.contains("Error"));
        assertTrue(out, out.contains("    /Containers/ct1\n") && out.contains("    /Containers/DSContainer\n"));
        // a file stored as an element of the shipped MF_FILE type
        assertTrue(out, out.contains("    /Files/ds.xml\n"));

        // ct1's boot file (dumped by its logical name): its element where the agent manager looks for
        // the domain's containers, with its agent manager
        IElement ct1 = ContainerUtil.importConfiguration(new File(dir, "ct1/ct1.xml"), null);
        assertTrue(ct1.getIdentity().getName(), ct1.getIdentity().getName().startsWith("/containers/"));
        assertEquals("ct1", ct1.getAttributes().getAttribute("CONTAINER_NAME"));
        IAttributeSet components = (IAttributeSet)ct1.getAttributes().getAttribute("COMPONENTS");
        assertNotNull(((IAttributeSet)components.getAttribute("AGENT MANAGER")).getAttribute("CONFIG_REF"));

        // a relaunch: the log folder the container made where the launcher first wrote its log file
        new File(dir, "Domain1.DSContainer.log").mkdir();
        // The launcher writes its script next to the boot file, as DSContainer.xml.sh.
        out = run(null, new String[] { LaunchContainer.class.getName(), "DSContainer.xml", "ds.xml" });
        String script = new String(Files.readAllBytes(new File(dir, "DSContainer.xml.sh").toPath()));
        // The canonical path resolves symbolic links in the temporary folder's path, so the script
        // text can be matched exactly.
        assertTrue(out + script, script.contains("\"com.bradetec.mf.framework.agent.ci.Agent\" \"" + dir.getCanonicalPath()
                                                 + "/./container.cache\" \"Domain1.DSContainer\" \"/containers/"));
        // The launcher writes its log file inside the folder made above.
        assertTrue(new File(dir, "Domain1.DSContainer.log/Domain1.DSContainer.log").length() > 0);
    }
}
