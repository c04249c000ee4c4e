/*
 * Tests how VersionManager lists framework and codegen versions from a global and a local resource
 * tree, and how admin rights decide whether unreleased versions appear. manager builds both trees
 * in temporary folders, writes marker files such as .unreleased, .compatible_cpus and
 * .plugin_version_min into version folders, and wires a ResourceLocator and a CredentialProvider
 * into a new manager. The tests read the FwkVersion list newest first and check the latest-version
 * helpers and the enabled ID range parsed from a comma list.
 */
package cern.fesa.control.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.control.resource.CredentialProviderMock;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.FwkVersion;
import cern.fesa.model.version.Version;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class VersionManagerTest {

    /**
     * markers must hold name and content pairs; with an odd count the last name has no content and
     * markers[i + 1] throws. For example (".unreleased", "") writes an empty marker file.
     */
    private static File folder(File parent, String path, String... markers) throws Exception {
        File folder = new File(parent, path);
        folder.mkdirs();
        for (int i = 0; i < markers.length; i += 2) {
            Files.write(new File(folder, markers[i]).toPath(), markers[i + 1].getBytes());
        }
        return folder;
    }

    private static VersionManager manager(CredentialProvider credentials) throws Exception {
        File global = Files.createTempDirectory("global").toFile();
        // Global tree: 6.0.0 for two CPUs, 7.0.0 unreleased and needing plugin 2.0.0, a folder
        // named junk that is no version, and codegen 1.0.0 plus DEV.
        folder(global, "framework/6.0.0", ".compatible_cpus", "x86_64,arm64");
        folder(global, "framework/7.0.0", ".unreleased", "", ".plugin_version_min", "2.0.0");
        folder(global, "framework/junk");
        folder(global, "codegen/1.0.0");
        folder(global, "codegen/DEV");
        File local = Files.createTempDirectory("local").toFile();
        // The local tree repeats 6.0.0 with one CPU and adds 6.1.0, which only it has.
        folder(local, "framework/6.0.0", ".compatible_cpus", "x86_64");
        folder(local, "framework/6.1.0");
        ResourceLocator locator = new ResourceLocator();
        locator.setBaseResourcesLocation(global.getPath());
        locator.setLocalBaseResourcesLocation(local.getPath());
        VersionManager manager = new VersionManager();
        manager.setResourceLocator(locator);
        manager.setCredentialProvider(credentials);
        return manager;
    }

    @Test
    public void unreleasedVersionsAreSeenByAdminsOnlyAndLocalComesFirst() throws Exception {
        VersionManager admin = manager(new CredentialProviderMock());
        List<FwkVersion> versions = new ArrayList<>(admin.getAvailableFesaVersions());
        // junk is not listed, 7.0.0 comes first for an admin, and 6.0.0 appears only once.
        assertEquals("[7.0.0, 6.1.0, 6.0.0]", versions.toString());
        assertTrue(versions.get(0).unreleased);
        assertEquals(new Version("2.0.0"), versions.get(0).minPluginVersion);
        // The single 6.0.0 entry is the local one, with the local CPU list, so the local folder
        // wins for a version found in both trees.
        assertTrue(versions.get(2).local);
        assertEquals("[x86_64]", versions.get(2).getCompatibleCpus().toString());
        assertEquals(new Version("7.0.0"), admin.getLatestFesaVersion());

        // An isAdmin that throws leaves the user without admin rights, so 7.0.0 is gone from the
        // list, the latest version and lookups.
        VersionManager user = manager(new CredentialProviderMock() {
            @Override
            public boolean isAdmin() throws FesaException {
                throw new FesaException("no admin list");
            }
        });
        assertEquals("[6.1.0, 6.0.0]", user.getAvailableFesaVersions().toString());
        assertEquals(new Version("6.1.0"), user.getLatestFesaVersion());
        // Without dev the latest codegen is 1.0.0; with dev the DEV folder is chosen.
        assertEquals(new Version("1.0.0"), user.getLatestCodegenStandaloneVersion(false));
        assertTrue(user.getLatestCodegenStandaloneVersion(true).isDev());
        try {
            user.getFwkVersionFromVersion(new Version("7.0.0"));
            fail("7.0.0 is hidden from this user");
        } catch (FesaException expected) {
            // expected
        }
        assertTrue(user.getFwkVersionFromVersion(new Version("6.1.0")).local);
    }

    @Test
    public void enabledIdsFormARange() throws Exception {
        VersionManager manager = new VersionManager();
        // The list forms the ranges 2.0.0 to 3.0.0 and 5.0.0 to 6.0.0: 2.5.0 falls in the first,
        // 4.0.0 in the gap, and 5.0.0 on a lower bound counts as inside.
        manager.setEnabledId("2.0.0,3.0.0,5.0.0,6.0.0");
        assertTrue(manager.getEnabledIdVersionRange().contains(new Version("2.5.0")));
        assertFalse(manager.getEnabledIdVersionRange().contains(new Version("4.0.0")));
        assertTrue(manager.getEnabledIdVersionRange().contains(new Version("5.0.0")));
    }
}
