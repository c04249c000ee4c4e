/*
 * Tests Updater, which moves a design document between FESA versions by running Migrator scripts
 * and can also rewrite product versions. The first test migrates up and back down with the updater
 * from the service locator. It then builds an updater with two migrators, the second pointing at a
 * missing script, to show the document is rolled back when the chain fails. The second test
 * rewrites the versions of the class and of a composed class from a map.
 */
package cern.fesa.control.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.TestDocuments;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.utils.service.ServiceLocator;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

public class UpdaterTest {

    /**
     * Pairs a FESA target version with the script that migrates to it.
     */
    private static Migrator migrator(String version, String script) {
        Migrator migrator = new Migrator();
        migrator.setFesaVersion(version);
        migrator.setScript(script);
        return migrator;
    }

    private static String content(FesaDocument document) throws Exception {
        return new String(Files.readAllBytes(document.toPath()));
    }

    @Test
    public void migratesUpAndDownThroughTheInstallationScript() throws Exception {
        Updater updater = ServiceLocator.getService(Updater.class);
        FesaDocument document = TestDocuments.inProject("MyClass.design");

        updater.update(document, new Version("7.1.0"));
        // The migration script leaves a marker comment in the file, and the FESA version read back
        // is the target.
        assertTrue(content(document).contains("<!-- migrated -->"));
        assertEquals(new Version("7.1.0"), document.read().getFesaVersion());

        // Going down to 7.0.0 removes the marker again.
        updater.update(document, new Version("7.0.0"));
        assertFalse(content(document).contains("<!-- migrated -->"));
        assertEquals(new Version("7.0.0"), document.read().getFesaVersion());

        // 7.1.0 migrates, then the 9.0.0 script is missing: the document is restored as it was read
        updater = new Updater();
        updater.setMigrators(new HashSet<>(Arrays.asList(migrator("7.1.0", "migrate.sh"), migrator("9.0.0", "missing.sh"))));
        try {
            updater.update(document, new Version("9.0.0"));
            fail("the migration must fail");
        } catch (FesaException expected) {
            // Drops the cached model so read() reflects the file as it is after the rollback.
            document.invalidateCache();
            assertEquals(new Version("7.0.0"), document.read().getFesaVersion());
            assertFalse(content(document).contains("<!-- migrated -->"));
        }
    }

    @Test
    public void updatesProductVersions() throws Exception {
        FesaDocument document = TestDocuments.inProject("MyClass.design");
        Map<String, Version> versions = new HashMap<>();
        versions.put("MyClass", new Version("2.0.0"));
        versions.put("Part", new Version("2.1.0"));
        // The map is keyed by class name: the class's own version and its Part composition change.
        new Updater().update(document, new Version("7.0.0"), versions);
        // A new FesaDocument reads the file from disk instead of reusing the one that was updated.
        DesignClass design = (DesignClass) new FesaDocument(document.getPath()).read();
        assertEquals(new Version("2.0.0"), design.getVersion());
        assertEquals(new Version("2.1.0"), design.getCompositions().get(0).getVersion());
        // The inherited class is not in the map, so its version stays 1.0.0.
        assertEquals(new Version("1.0.0"), design.getInheritance().getVersion());
    }
}
