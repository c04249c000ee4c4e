/*
 * Tests that DocumentFixer rewrites design and deploy-unit files on disk: it points them at the
 * installed framework schema, fills include elements with paths to generated views, stamps missing
 * IDs, and reports classes it cannot find. setUp builds a temporary installation holding empty
 * schema files. It registers a ResourceLocator and a DefaultReleaseManager on that installation as
 * mock beans, and tearDown clears both again. Each test creates its classes under a temporary
 * workspace, runs the fixer, then reads the file back from its path to check what was written.
 */
package cern.fesa.control.validation;

import static cern.fesa.model.document.TestDocuments.design;
import static cern.fesa.model.document.TestDocuments.header;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cern.fesa.control.release.DefaultReleaseManager;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.TestDocuments;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.version.Version;
import cern.fesa.utils.service.MockServiceLocator;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

public class DocumentFixerTest {

    private File workspace;
    private File installation;
    private DefaultReleaseManager releaseManager;

    /**
     * Creates the folder if needed and writes a minimal "<view/>" file into it, replacing any
     * earlier content; the returned file lets tests compare its absolute path with include hrefs.
     */
    private static File touch(File folder, String name) throws Exception {
        folder.mkdirs();
        File file = new File(folder, name);
        Files.write(file.toPath(), "<view/>".getBytes());
        return file;
    }

    @Before
    public void setUp() throws Exception {
        workspace = Files.createTempDirectory("ws").toFile();
        installation = Files.createTempDirectory("fesa").toFile();
        // Each schema path is split so touch gets the parent folder and the file name, e.g.
        // "7.0.0/xml/design.xsd" becomes folder framework/7.0.0/xml and name design.xsd.
        for (String schema : new String[] { "7.0.0/xml/design.xsd", "7.0.0/xml/deploy-unit.xsd", "1.0.0/xml/design.xsd" }) {
            touch(new File(installation, "framework/" + schema).getParentFile(), new File(schema).getName());
        }
        ResourceLocator locator = new ResourceLocator();
        locator.setBaseResourcesLocation(installation.getPath());
        MockServiceLocator.setMockBean(ResourceLocator.class, locator);
        releaseManager = new DefaultReleaseManager();
        // Released classes are looked up below getClassReleaseLocation, which the test uses to
        // place the Part release.
        releaseManager.setReleaseLocation(new File(installation, "release").getPath());
        releaseManager.setBinaryLocation(new File(installation, "bin").getPath());
        MockServiceLocator.setMockBean(ReleaseManager.class, releaseManager);
    }

    @After
    public void tearDown() {
        // MockServiceLocator is used statically, so both beans are reset to null to keep this
        // installation out of later tests.
        MockServiceLocator.setMockBean(ResourceLocator.class, null);
        MockServiceLocator.setMockBean(ReleaseManager.class, null);
    }

    @Test
    public void fixesSchemaIncludesAndIds() throws Exception {
        // Base is a workspace class with an inherited view, Part exists only as a release copied
        // from MyClass.design with a composed view, and Peer is a workspace class without views.
        design(workspace, "Base", "1.0.0", "");
        File baseView = touch(new File(workspace, "Base/generated/xml"), "BaseInheritedView.xml");
        File released = new File(releaseManager.getClassReleaseLocation(), "Part/2.0.0");
        TestDocuments.copy("MyClass.design", released, "Part.design");
        File partView = touch(released, "PartComposedView.xml");
        design(workspace, "Peer", "3.0.0", "");
        FesaDocument myClass = design(workspace, "MyClass", "1.2.3", header("inheritance", "Base", "1.0.0")
                + header("composition", "Part", "2.0.0") + header("association", "Peer", "3.0.0"));

        DocumentFixer.FixResult result = new DocumentFixer().fix(myClass);
        assertTrue(result.isOk());
        DesignClass fixed = (DesignClass) new FesaDocument(myClass.getPath()).read();
        assertEquals(new File(installation, "framework/7.0.0/xml/design.xsd"), fixed.getSchema());
        List<Element> includes = fixed.getElements("/*/include/*");
        // Two includes in this order: Base's inherited view, then Part's composed view; the
        // association with Peer adds none.
        assertEquals(2, includes.size());
        assertEquals(baseView.getAbsolutePath(), includes.get(0).getAttribute("href"));
        assertEquals(partView.getAbsolutePath(), includes.get(1).getAttribute("href"));
        String id = fixed.getPropertyElements().get(0).getAttribute("id");
        // An ID is an underscore, twelve digits, an underscore and a counter of one or more
        // digits; custom types get the same form.
        assertTrue(id, id.matches("_\\d{12}_\\d+"));
        // the stamp starts with the calendar date, also in the last days of December
        assertTrue(id, id.startsWith("_" + new SimpleDateFormat("yyMMdd").format(new Date())));
        assertTrue(fixed.getCustomTypeElements().get(0).getAttribute("id").matches("_\\d{12}_\\d+"));
        // a second fix finds nothing to change
        assertFalse(new DocumentFixer().fix(myClass.read(), myClass.getParentFile()).dirty);
        // also when read again from the indented file
        assertFalse(new DocumentFixer().fix(new FesaDocument(myClass.getPath()).read(), myClass.getParentFile()).dirty);

        // outside the enabled ID range no ID is generated
        FesaDocument old = design(workspace, "Old", "1.0.0", "");
        // Replacing the text ">7.0.0<" with ">1.0.0<" moves the document outside the enabled ID
        // range; setUp also created a 1.0.0 design schema.
        String content = new String(Files.readAllBytes(old.toPath())).replace(">7.0.0<", ">1.0.0<");
        Files.write(old.toPath(), content.getBytes());
        assertTrue(new DocumentFixer().fix(old).isOk());
        // No " id=" anywhere in the written file shows that no IDs were stamped for 1.0.0.
        assertFalse(new String(Files.readAllBytes(old.toPath())).contains(" id="));
    }

    @Test
    public void setsClassPathsOfADeployUnitAndReportsMissingClasses() throws Exception {
        design(workspace, "MyClass", "1.2.3", "");
        touch(new File(workspace, "MyClass/generated/xml"), "MyClassSchedulingView.xml");
        FesaDocument du = TestDocuments.copy("MyClass_DU.deploy", new File(workspace, "MyClass_DU/src"), "MyClass_DU.deploy");
        DeployUnit deployUnit = (DeployUnit) du.read();
        // The default class of the deploy unit is replaced with MyClass's header and written back
        // before the fix runs.
        deployUnit.replaceDefaultClass(((DesignClass) new FesaDocument(new File(workspace, "MyClass/src/MyClass.design")).read()).getHeader());
        du.write(deployUnit);

        assertTrue(new DocumentFixer().fix(du).isOk());
        DeployUnit fixed = (DeployUnit) new FesaDocument(du.getPath()).read();
        // The class path becomes the canonical path of the class folder, and the single scheduling
        // view gives the one include.
        assertEquals(new File(workspace, "MyClass").getCanonicalPath(), fixed.getClasses().get(0).getPath());
        assertEquals(1, fixed.getElements("/*/include/*").size());

        // A second MyClass is added and the first is renamed Ghost, a class that exists nowhere,
        // so the fix must fail with a message naming class and version.
        fixed.addClass(((DesignClass) new FesaDocument(new File(workspace, "MyClass/src/MyClass.design")).read()).getHeader());
        fixed.getClasses().get(0).setName("Ghost");
        du.write(fixed);
        DocumentFixer.FixResult result = new DocumentFixer().fix(du);
        assertFalse(result.isOk());
        assertTrue(result.error.getMessage(), result.error.getMessage().contains("Class Ghost v1.2.3 not found"));
        // After the failed fix, the second class read back from the file still has version 1.2.3.
        assertEquals(new Version("1.2.3"), ((DeployUnit) du.read()).getClasses().get(1).getVersion());
    }
}
