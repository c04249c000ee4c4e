/*
 * Tests BuildManager: dependency-ordered builds, the validation gate before make, and CPU
 * compatibility across framework versions. withMakefile puts a Makefile in each project; when make
 * runs there, it appends the project directory name and MAKEFLAGS to a shared build.log in the
 * workspace, so the log shows which projects were built and in what order. The CPU test registers
 * a VersionManager reading .compatible_cpus files from a temporary installation as a mock bean and
 * removes it afterwards.
 */
package cern.fesa.control.build;

import static cern.fesa.model.document.TestDocuments.design;
import static cern.fesa.model.document.TestDocuments.header;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.fesa.control.resource.CredentialProviderMock;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.control.version.VersionManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.TestDocuments;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.utils.service.MockServiceLocator;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BuildManagerTest {

    /**
     * Each make run appends "<directory name> <MAKEFLAGS>" to ../build.log. Because projects sit
     * directly in the workspace, that is workspace/build.log.
     */
    private static final String MAKEFILE = "all:\n\t@echo \"$(notdir $(CURDIR)) $(MAKEFLAGS)\" >> ../build.log\n";

    private static FesaDocument withMakefile(FesaDocument document) throws Exception {
        // The Makefile goes in the project path, where make is expected to run.
        Files.write(new File(document.getProjectPath(), "Makefile").toPath(), MAKEFILE.getBytes());
        return document;
    }

    @Test
    public void buildAllBuildsDependenciesFirstThenTheDeployUnit() throws Exception {
        File workspace = Files.createTempDirectory("ws").toFile();
        withMakefile(design(workspace, "Part", "2.0.0", ""));
        // MyClass depends on Part 2.0.0 through a composition header, and Part has no dependency,
        // so the chain is Part, then MyClass, then the deploy unit.
        FesaDocument myClass = withMakefile(design(workspace, "MyClass", "1.2.3", header("composition", "Part", "2.0.0")));
        // (?s) lets .* cross newlines, so the whole class element is replaced by a header naming
        // MyClass 1.2.3.
        String du = TestDocuments.read("MyClass_DU.deploy").replaceFirst("(?s)<class>.*</class>",
                header("class", "MyClass", "1.2.3"));
        FesaDocument deployUnit = withMakefile(TestDocuments.write(new File(workspace, "MyClass_DU/src"), "MyClass_DU.deploy", du));

        BuildManager buildManager = ServiceLocator.getService(BuildManager.class);
        buildManager.buildAll(deployUnit, "x86_64", true);

        List<String> log = Files.readAllLines(new File(workspace, "build.log").toPath());
        // Three lines mean each project was built once, dependencies first. MAKEFLAGS shows -s as
        // s, then -j4, and the CPU=x86_64 variable passed to make, which the regex checks for
        // Part.
        assertEquals(3, log.size());
        assertTrue(log.get(0), log.get(0).matches("Part s -j4 .*CPU=x86_64"));
        assertTrue(log.get(1), log.get(1).startsWith("MyClass s -j4 "));
        assertTrue(log.get(2), log.get(2).startsWith("MyClass_DU s -j4 "));
        // buildAll also synchronized MyClass and generated its scheduling view before building.
        assertTrue(myClass.isSynchronized());
        assertTrue(new File(workspace, "MyClass/generated/xml/MyClassSchedulingView.xml").isFile());
        assertEquals(Arrays.asList("Part"), names(buildManager.getDependencies(myClass)));
        // A deploy unit's dependencies include its class and, transitively, the class's own
        // dependency, with the direct one listed first.
        assertEquals(Arrays.asList("MyClass", "Part"), names(buildManager.getDependencies(deployUnit)));
    }

    @Test
    public void anInvalidDocumentStopsBeforeMake() throws Exception {
        File workspace = Files.createTempDirectory("ws").toFile();
        FesaDocument bad = withMakefile(design(workspace, "Bad", "1.0.0", ""));
        // Changing the state to "broken" makes the design fail validation.
        String content = new String(Files.readAllBytes(bad.toPath())).replace("<state>operational<", "<state>broken<");
        Files.write(bad.toPath(), content.getBytes());
        try {
            ServiceLocator.getService(BuildManager.class).synchronizeAndBuild(bad, "x86_64", true);
            fail("an invalid document must not be built");
        } catch (FesaException expected) {
            assertTrue(expected.getMessage().endsWith("is not valid"));
        }
        // No build.log means make never ran, and the document is still not synchronized.
        assertFalse(new File(workspace, "build.log").exists());
        assertFalse(bad.isSynchronized());
    }

    @Test
    public void compatibleCpusIntersectTheFrameworkVersions() throws Exception {
        File installation = Files.createTempDirectory("fesa").toFile();
        // Version 6.0.0 allows x86_64 and arm64, and version 7.0.0 allows only x86_64.
        for (String[] version : new String[][] { { "6.0.0", "x86_64,arm64" }, { "7.0.0", "x86_64" } }) {
            File folder = new File(installation, "framework/" + version[0]);
            folder.mkdirs();
            Files.write(new File(folder, ".compatible_cpus").toPath(), version[1].getBytes());
        }
        ResourceLocator locator = new ResourceLocator();
        locator.setBaseResourcesLocation(installation.getPath());
        VersionManager versionManager = new VersionManager();
        versionManager.setResourceLocator(locator);
        versionManager.setCredentialProvider(new CredentialProviderMock());
        versionManager.setCheckCpuCompatibility(true);
        // Registering the mock bean makes BuildManager's static lookup use this VersionManager;
        // the finally block removes it so other tests get the usual one.
        MockServiceLocator.setMockBean(VersionManager.class, versionManager);
        try {
            DesignClass older = (DesignClass) TestDocuments.inProject("MyClass.design").read();
            // older is set to 6.0.0; newer keeps the version read from the file.
            older.setFesaVersion(new Version("6.0.0"));
            FesaEntity newer = TestDocuments.inProject("MyClass.design").read();
            BuildManager.CpuSet cpus = BuildManager.getCompatibleCpus(Arrays.asList(older, newer));
            assertArrayEquals(new String[] { "x86_64" }, cpus.cpus);
            // The intersection of the two lists is x86_64 alone, and restricted is expected to be
            // true.
            assertTrue(cpus.restricted);
            cpus = BuildManager.getCompatibleCpus(Arrays.<FesaEntity>asList(older));
            assertArrayEquals(new String[] { "x86_64", "arm64" }, cpus.cpus);
            // With older alone, the result is its full list in file order, and restricted is
            // expected to be false.
            assertFalse(cpus.restricted);

            versionManager.setCheckCpuCompatibility(false);
            // With the check turned off, newer is not limited to x86_64 and gets both CPUs.
            assertArrayEquals(new String[] { "x86_64", "arm64" }, BuildManager.getCompatibleCpus(Arrays.asList(newer)).cpus);
        } finally {
            MockServiceLocator.setMockBean(VersionManager.class, null);
        }
    }

    /**
     * Collects each header's name in list order, so the assertions check both the members and
     * their order.
     */
    private static List<String> names(List<cern.fesa.model.entity.header.DesignClassHeader> headers) throws FesaException {
        List<String> names = new java.util.ArrayList<>();
        for (cern.fesa.model.entity.header.DesignClassHeader header : headers) {
            names.add(header.getName());
        }
        return names;
    }
}
