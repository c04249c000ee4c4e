/*
 * Tests the deployment-system helpers against files at absolute paths under /common. Before each
 * test, baseFile copies the base XML resource into the binary repository and writes stub scripts
 * for two FESA versions in two states, a timing version and user comfort; after each test,
 * FixedPaths.tidy removes them. The tests cover the lists read from the base file, copy failures,
 * schema validation, and storing, adjusting and reading a FEC's configuration, with links to the
 * stub scripts.
 */
package cern.fesa.control.deploymentSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.fesa.control.deploymentSystem.helpers.DSUtilities;
import cern.fesa.control.deploymentSystem.helpers.FEC;
import cern.fesa.control.deploymentSystem.helpers.FECconfigResult;
import cern.fesa.control.deploymentSystem.helpers.FESAversions;
import cern.fesa.control.deploymentSystem.helpers.Misc;
import cern.fesa.control.deploymentSystem.helpers.OSImage;
import cern.fesa.control.deploymentSystem.helpers.TimingVersions;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.TestDocuments;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

public class DeploymentSystemTest {

    /**
     * JUnit makes a new test instance per test, so each test gets its own FixedPaths, and tearDown
     * tidies exactly what setUp laid out.
     */
    private final FixedPaths fixedPaths = new FixedPaths();

    /** Lays out the deployment system's base file and the scripts it names. */
    public static void baseFile(FixedPaths fixedPaths) throws Exception {
        File repository = fixedPaths.folder("/common/usr/fesa/binary-repository");
        // Files.copy without a replace option fails if the base file already exists, so this
        // relies on the previous test's tidy having removed it.
        try (InputStream in = DeploymentSystemTest.class.getResourceAsStream("/deployment/fec_configuration_base.xml")) {
            Files.copy(in, new File(repository, "fec_configuration_base.xml").toPath());
        }
        // Six scripts: pro.sh and dev.sh for 7.0.0 and 7.1.0, one timing script and one comfort
        // script, each a minimal shell script.
        for (String script : new String[] { "fesa-7.0.0/pro.sh", "fesa-7.0.0/dev.sh", "fesa-7.1.0/pro.sh", "fesa-7.1.0/dev.sh", "saft-3.0/timing.sh", "comfort/nice.sh" }) {
            File file = new File("/common/usr/fesa/scripts/" + script);
            // The parent folder is made through fixedPaths so that tidy also removes it.
            fixedPaths.folder(file.getParent());
            Files.write(file.toPath(), "#!/bin/sh\n".getBytes());
        }
    }

    @Before
    public void setUp() throws Exception {
        baseFile(fixedPaths);
    }

    @After
    public void tearDown() throws Exception {
        fixedPaths.tidy();
    }

    /**
     * This shorter form uses version 7.0.0.
     */
    private static FECconfigResult configuration(String image, String state, boolean userComfort) {
        return configuration(image, "7.0.0", state, userComfort);
    }

    private static FECconfigResult configuration(String image, String version, String state, boolean userComfort) {
        // Builds a configuration for fec01. Only the image, FESA version, state, timing version
        // saft-3.0 and the userComfort flag are set; every other field is empty.
        return new FECconfigResult("fec01", new OSImage(image, "", "", ""), new FESAversions(version, "", "", "", "", "", ""),
                state, new TimingVersions("saft-3.0", "", "", ""), new Misc("userComfort", userComfort, "", "", ""));
    }

    @Test
    public void baseFileListsTheChoices() throws Exception {
        // Index 1 picks the second OS image and the second FESA version, so these checks depend on
        // the order of the base XML resource.
        assertEquals("img-b", FECConfigurationXMLAPI.getOSImages().get(1).getName());
        assertEquals("/common/usr/fesa/scripts/fesa-7.1.0/dev.sh", FECConfigurationXMLAPI.getFESAVersions().get(1).getScriptDev());
        assertEquals("saft-3.0", FECConfigurationXMLAPI.getTimingVersions().get(0).getTimingVersion());
        Misc comfort = FECConfigurationXMLAPI.getMiscItems().get(0);
        assertEquals("userComfort", comfort.getName());
        // The base file lists userComfort with a false value.
        assertFalse(comfort.isValue());

        // an empty base file, as first use creates it, lists nothing
        Files.write(FECConfigurationXMLAPI.getOrCreateInfoFile().toPath(), new byte[0]);
        // With an empty base file, reading a FEC's configuration gives no FESA version script, and
        // the image list is empty.
        assertEquals(null, DSUtilities.readFECConfiguration("fec01").getFesaVersion());
        assertTrue(FECConfigurationXMLAPI.getOSImages().isEmpty());
    }

    @Test
    public void failedCopyIsAnError() throws Exception {
        File source = Files.createTempFile("fec", ".cfg").toFile();
        try {
            // The target directory does not exist, so the copy is expected to throw FesaException.
            DSUtilities.copyFiles(new File[] { source }, new File(source.getParentFile(), "missing/dir"), true);
            fail("install cannot copy into a missing directory");
        } catch (FesaException expected) {
            // expected
        }
    }

    @Test
    public void validatesDocuments() throws Exception {
        FesaDocument design = TestDocuments.inProject("MyClass.design");
        FesaEntity entity = design.read();
        // The design is rewritten to name the 7.0.0 design schema, so validate checks it against
        // that schema.
        entity.setSchema(ResourceLocator.getInstance().getDesignClassSchema(new Version("7.0.0")));
        design.write(entity);
        assertTrue(DSUtilities.validate(design));
        // Renaming the class to 9Class, which starts with a digit, is expected to fail validation.
        Files.write(design.toPath(), new String(Files.readAllBytes(design.toPath())).replace(">MyClass<", ">9Class<").getBytes());
        assertFalse(DSUtilities.validate(design));
    }

    @Test
    public void storesAdjustsAndReadsAFecConfiguration() throws Exception {
        DSUtilities.storeFECConfiguration("fec01", configuration("img-a", "development", false));
        DSUtilities.storeFECConfiguration("fec02", configuration("img-b", "production", true));
        // Storing fec01 again replaces its entry: the first fec element keeps the new values, and
        // there are still only two fec elements.
        DSUtilities.storeFECConfiguration("fec01", configuration("img-b", "production", true));
        Element fec01 = (Element) DSConfigurationXMLAPI.getDocument(DSConfigurationXMLAPI.getOrCreateInfoFile())
                .getElementsByTagName("fec").item(0);
        assertEquals("fec01", fec01.getAttribute("name"));
        assertEquals("img-b", fec01.getAttribute("os_image"));
        assertEquals("production", fec01.getAttribute("state"));
        assertEquals("true", fec01.getAttribute("user_comfort"));
        assertEquals(2, DSConfigurationXMLAPI.getDocument(DSConfigurationXMLAPI.getOrCreateInfoFile()).getElementsByTagName("fec").getLength());

        // Adjusting fec01 needs a pxelinux.cfg file named after its image and an nfsinit folder
        // for the FEC, so both are created first.
        File pxe = fixedPaths.folder("/common/tftp/csco/pxe/pxelinux.cfg");
        Files.write(new File(pxe, "img-a").toPath(), "".getBytes());
        fixedPaths.folder("/common/export/nfsinit/fec01");
        // Production state, 7.0.0 and user comfort lead to the 7.0.0 pro.sh, the saft-3.0 timing
        // script and the comfort script.
        DSUtilities.adjustFECConfiguration("fec01", configuration("img-a", "production", true));
        FEC fec = DSUtilities.readFECConfiguration("fec01");
        assertEquals("img-a", fec.getOs());
        assertEquals("/common/usr/fesa/scripts/fesa-7.0.0/pro.sh", fec.getFesaVersion());
        assertEquals("/common/usr/fesa/scripts/saft-3.0/timing.sh", fec.getTiming());
        assertEquals("/common/usr/fesa/scripts/comfort/nice.sh", fec.getUserComfort());

        // without user comfort the shortcuts go
        DSUtilities.adjustFECConfiguration("fec01", configuration("img-a", "production", false));
        // Without user comfort, no comfort script is read back.
        assertEquals(null, DSUtilities.readFECConfiguration("fec01").getUserComfort());

        // a new version within the same state replaces the link
        DSUtilities.adjustFECConfiguration("fec01", configuration("img-a", "7.1.0", "production", false));
        // Changing only the version within production now reads back the 7.1.0 pro.sh.
        assertEquals("/common/usr/fesa/scripts/fesa-7.1.0/pro.sh", DSUtilities.readFECConfiguration("fec01").getFesaVersion());
        DSUtilities.adjustFECConfiguration("fec01", configuration("img-a", "7.0.0", "development", false));
        DSUtilities.adjustFECConfiguration("fec01", configuration("img-a", "7.1.0", "development", false));
        // After switching to development, the new version reads back dev.sh instead of pro.sh.
        assertEquals("/common/usr/fesa/scripts/fesa-7.1.0/dev.sh", DSUtilities.readFECConfiguration("fec01").getFesaVersion());
        // A FEC that was never stored has no FESA version script.
        assertEquals(null, DSUtilities.readFECConfiguration("fec09").getFesaVersion());
    }
}
