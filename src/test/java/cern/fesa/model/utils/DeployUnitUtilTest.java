/*
 * Tests that class information from a design document is injected into a deploy unit and then kept
 * in step with it. After injection, the unit's first class header carries the design's name and
 * version. A version bump written to the design is pushed by an update. An update returns false
 * when the design's class is absent from the unit or the design is null. Both documents are copies
 * in a fresh temporary folder.
 */
package cern.fesa.model.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.TestDocuments;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.version.Version;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class DeployUnitUtilTest {

    @Test
    public void injectsThenUpdatesClassInformation() throws Exception {
        File dir = Files.createTempDirectory("du").toFile();
        FesaDocument design = TestDocuments.copy("MyClass.design", dir, "MyClass.design");
        FesaDocument deploy = TestDocuments.copy("MyClass_DU.deploy", dir, "MyClass_DU.deploy");

        DeployUnitUtil.injectClassInformationIntoDeployUnit(design, deploy);
        // The utility changes the deploy file on disk, so the cache is dropped to make the next
        // read parse the file as the utility left it.
        deploy.invalidateCache();
        DesignClassHeader injected = ((DeployUnit) deploy.read()).getClasses().get(0);
        assertEquals("MyClass", injected.getName());
        assertEquals(new Version("1.2.3"), injected.getVersion());

        DesignClass designClass = (DesignClass) design.read();
        designClass.setVersion(new Version("1.3.0"));
        design.write(designClass);
        // The design now says 1.3.0 while the unit says 1.2.3, so the update finds a change to
        // push and returns true.
        assertTrue(DeployUnitUtil.updateClassInformationInDeployUnit(design, deploy));
        deploy.invalidateCache();
        assertEquals(new Version("1.3.0"), ((DeployUnit) deploy.read()).getClasses().get(0).getVersion());

        designClass.setName("NotInTheDeployUnit");
        design.write(designClass);
        // Renaming the class leaves no matching header in the unit, so the update answers false
        // without changing it.
        assertFalse(DeployUnitUtil.updateClassInformationInDeployUnit(design, deploy));
        assertFalse(DeployUnitUtil.updateClassInformationInDeployUnit(null, deploy));
    }
}
