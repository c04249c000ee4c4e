/*
 * Checks that looking up RepositoryManager through ServiceLocator leaves the lab configuration in
 * place: system properties for svnkit HTTP methods and the SSL trust store, and repository
 * locations under stubs/fesa/repositories. The same object must also serve as
 * ConfigurationManager, with subset implementation turned on.
 */
package cern.fesa.control.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.model.type.ProjectType;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;

import org.junit.Test;

public class LabConfigurationManagerTest {

    @Test
    public void contextSetsSystemPropertiesAndServesRepositoryLocations() {
        // The system-property checks come after this lookup, so they see any setup it triggers.
        RepositoryManager repositories = ServiceLocator.getService(RepositoryManager.class);
        assertEquals("Basic", System.getProperty("svnkit.http.methods"));
        assertTrue(new File(System.getProperty("javax.net.ssl.trustStore")).isFile());
        // The class repository must be the file URI of stubs/fesa/repositories/classes resolved
        // against the working directory. For the deploy-unit repository only the end of the path
        // is checked.
        assertEquals(new File("stubs/fesa/repositories/classes").getAbsoluteFile().toURI().toString(),
                repositories.getProjectsRepositoryLocation(ProjectType.CLASS_PROJECT));
        assertTrue(repositories.getProjectsRepositoryLocation(ProjectType.DEPLOY_UNIT_PROJECT)
                .endsWith("/stubs/fesa/repositories/deploy-units"));
        ConfigurationManager configuration = ServiceLocator.getService(ConfigurationManager.class);
        // One bean serves both interfaces, so the two lookups must return the same object.
        assertSame(repositories, configuration);
        assertTrue(configuration.getSubsetImplementation());
    }
}
