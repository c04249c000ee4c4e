/*
 * Integration test that runs the host workbench with no preferences file, so the plug-in falls
 * back to its defaults: INFO logging, the default install command, and no repository locations.
 * Without credentials, no SVN plug-in folder may appear in the workspace. The default log file
 * must instead hold the request to configure repository credentials.
 */
package cern.fesa.plugin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Runs the host example with the default preferences, which hold no repository credentials.
 */
public class PluginStartWithoutCredentialsIT {

    private final HostWorkbench host = new HostWorkbench();

    @Test
    public void noRepositoryLocationIsAddedAndTheDefaultLogDirectoryIsUsed() throws Exception {
        File runDir = Files.createTempDirectory("host").toFile();
        // The default log file is relative to the working directory; deleting it first keeps an
        // earlier run's message from satisfying the final assertion.
        File log = new File("fesaLog/fesa.log");
        log.delete();
        host.run(runDir, () -> {
            Object root = host.call(null, "org.apache.log4j.Logger", "getRootLogger");
            assertEquals("INFO", host.call(root, null, "getLevel").toString());
            assertEquals("install -m 664 -g fesa", host.plugin.loadClass("cern.fesa.control.configuration.LabParameters")
                    .getField("INSTALL_COMMAND").get(null));
            assertEquals(0, host.repositoryLocations());
        });
        // With no credentials, the plug-in writes nothing for the SVN plug-in, so its folder is
        // never created.
        assertFalse(new File(runDir, "workspace/.metadata/.plugins/org.eclipse.team.svn.core").exists());
        assertTrue(new String(Files.readAllBytes(log.toPath()))
                .contains("Please configure the FESA preferences for repository access credentials first."));
    }
}
