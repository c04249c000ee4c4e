/*
 * Tests the navigator manager, which packs a FEC instance with its class design into a zip and
 * then launches a navigator on it. The first test shows that launch needs a prior prepare, checks
 * the zip entries, and waits for the launched process to write its log beside the instance. The
 * second shows preparation fails when the class design is absent from the workspace.
 */
package cern.fesa.control.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.TestDocuments;
import cern.fesa.model.exception.FesaException;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;

public class NavigatorTest {

    @Test
    public void preparesTheZipThenLaunchesTheNavigator() throws Exception {
        File workspace = Files.createTempDirectory("ws").toFile();
        TestDocuments.copy("MyClass.design", new File(workspace, "MyClass/src"), "MyClass.design");
        File fec = new File(workspace, "MyClass_DU/src/test/fec01");
        FesaDocument instance = TestDocuments.copy("MyClass_DU.instance", fec, "MyClass_DU.instance");
        // Taken from the ServiceLocator, so the configured implementation and its launch command
        // are the ones tested.
        NavigatorManager navigator = ServiceLocator.getService(NavigatorManager.class);
        try {
            // Launch fails while no zip has been prepared for this instance.
            navigator.launch(instance);
            fail("nothing was prepared");
        } catch (FesaException expected) {
            // expected
        }

        File zip = navigator.prepare(instance);
        List<String> entries = new ArrayList<>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            for (ZipEntry entry : java.util.Collections.list(zipFile.entries())) {
                entries.add(entry.getName());
            }
        }
        // The class folder is named after the class and its version, and the instance is renamed
        // after its FEC folder.
        assertEquals("[server.properties, MyClass.1.2.3/MyClass.1.2.3.design, MyClass.1.2.3/fec01.instance]",
                entries.toString());

        navigator.launch(instance);
        File log = new File(fec, "navigator.log");
        // The launched process writes its log on its own, so the test polls up to 100 times at 100
        // ms, about ten seconds.
        for (int i = 0; i < 100 && !log.exists(); i++) {
            Thread.sleep(100);
        }
        // The log must hold one line asking to load the zip by its absolute path.
        assertEquals("load " + zip.getAbsolutePath() + "\n", new String(Files.readAllBytes(log.toPath())));
    }

    @Test
    public void missingDesignFailsThePreparation() throws Exception {
        File fec = new File(Files.createTempDirectory("ws").toFile(), "MyClass_DU/src/test/fec01");
        try {
            // This workspace holds only the instance, with no MyClass design.
            new DefaultNavigatorManager().prepare(TestDocuments.copy("MyClass_DU.instance", fec, "MyClass_DU.instance"));
            fail("the class design is missing");
        } catch (FesaException expected) {
            // expected
        }
    }
}
