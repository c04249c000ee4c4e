/*
 * Tests DefaultReleaseManager, with release and binary locations in a fresh temporary folder for
 * each test. Releasing a class runs make in its project folder with CPU and CLASS_DEPS set.
 * releaseNavigator copies a FEC's prepared zip into the deploy-unit release area. sortForRelease
 * orders documents so that dependencies come before their dependents and deploy units come last.
 */
package cern.fesa.control.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.TestDocuments;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ReleaseTest {

    /**
     * Each call makes a new temporary root, so managers never share release folders; the release
     * and bin subfolders are only named here.
     */
    private static DefaultReleaseManager manager() throws Exception {
        File root = Files.createTempDirectory("release").toFile();
        DefaultReleaseManager manager = new DefaultReleaseManager();
        manager.setReleaseLocation(new File(root, "release").getPath());
        manager.setBinaryLocation(new File(root, "bin").getPath());
        return manager;
    }

    @Test
    public void releaseRunsMakeInTheProject() throws Exception {
        File project = Files.createTempDirectory("MyClass").toFile();
        FesaDocument design = TestDocuments.copy("MyClass.design", new File(project, "src"), "MyClass.design");
        // This Makefile writes the values of CPU and CLASS_DEPS into released.txt, which exposes
        // what the manager passes to make.
        Files.write(new File(project, "Makefile").toPath(),
                "all:\n\t@echo \"$(CPU) $(CLASS_DEPS)\" > released.txt\n".getBytes());
        DefaultReleaseManager manager = manager();
        manager.release(design, "x86_64");
        // CPU comes from the release argument, and CLASS_DEPS is PRO.
        assertEquals("x86_64 PRO\n", new String(Files.readAllBytes(new File(project, "released.txt").toPath())));
        assertTrue(manager.getClassReleasePath().endsWith("/release/fesa-class/"));

        new File(project, "Makefile").delete();
        try {
            // The overload that names a FEC reports make's failure with a message ending in that
            // FEC.
            manager.release(design, "x86_64", "fec01");
            fail("make fails without a Makefile");
        } catch (FesaException expected) {
            assertTrue(expected.getMessage().endsWith("on FEC fec01"));
        }
    }

    @Test
    public void releaseNavigatorCopiesThePreparedZip() throws Exception {
        File fec = new File(Files.createTempDirectory("ws").toFile(), "MyClass_DU/src/test/fec01");
        fec.mkdirs();
        // The instance file itself is never written; releasing the navigator only needs the
        // prepared zip.
        FesaDocument instance = new FesaDocument(fec, "MyClass_DU.instance");
        DefaultReleaseManager manager = manager();
        try {
            manager.releaseNavigator(instance);
            fail("nothing was prepared");
        } catch (FesaException expected) {
            // expected
        }
        // The prepared zip is found under the FEC folder's name.
        Files.write(new File(fec, "fec01.zip").toPath(), "zip".getBytes());
        manager.releaseNavigator(instance);
        // The copy goes to fecs/<deploy unit>/<fec><instance file name>.zip, here fec01 followed
        // by MyClass_DU.instance.zip.
        File released = new File(manager.getDeployUnitReleaseLocation(), "fecs/MyClass_DU/fec01MyClass_DU.instance.zip");
        assertEquals("zip", new String(Files.readAllBytes(released.toPath())));
    }

    @Test
    public void sortForReleaseOrdersDependenciesFirstAndDeployUnitsLast() throws Exception {
        File workspace = Files.createTempDirectory("ws").toFile();
        FesaDocument deploy = TestDocuments.copy("MyClass_DU.deploy", new File(workspace, "MyClass_DU/src"), "MyClass_DU.deploy");
        FesaDocument design = TestDocuments.copy("MyClass.design", new File(workspace, "MyClass/src"), "MyClass.design");
        FesaDocument part = TestDocuments.copy("MyClass.design", new File(workspace, "Part/src"), "Part.design");
        String content = new String(Files.readAllBytes(part.toPath()));
        // (?s) lets the dot match across lines, so the whole relationships block is dropped and
        // Part depends on nothing.
        String noRelationships = content.replaceAll("(?s)<relationships>.*</relationships>", "");
        Files.write(part.toPath(), noRelationships.getBytes());
        // no dependencies, its key between those of MyClass and Part
        FesaDocument other = TestDocuments.write(new File(workspace, "Other/src"), "Other.design", noRelationships);

        List<String> order = new ArrayList<>();
        for (DependencyContainer container : manager().sortForRelease(Arrays.asList(deploy, other, design, part))) {
            order.add(container.fesaDocument.getName());
        }
        // Whatever the input order, the designs without dependencies come first as Other then
        // Part, then MyClass, and the deploy unit last.
        assertEquals("[Other.design, Part.design, MyClass.design, MyClass_DU.deploy]", order.toString());
    }
}
