/*
 * Tests how class and deploy-unit projects and their files are found in a temporary workspace and
 * release area. setUp registers a DefaultReleaseManager with a temporary release location as the
 * mock ReleaseManager bean, so the locators see a workspace MyClass next to a released MyClass
 * 1.0.0; tearDown clears that bean so later tests don't pick it up. The tests cover version lookup
 * with fallback to the release area, FEC folders of a deploy unit, derived view paths, properties
 * of associated classes, and scheduling units reached through a concurrency layer.
 */
package cern.fesa.control.finder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import cern.fesa.control.release.DefaultReleaseManager;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.control.resource.DeployUnitProjectLocator;
import cern.fesa.control.resource.ProjectFileFinder;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.TestDocuments;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.service.MockServiceLocator;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LocatorsTest {

    private File workspace;
    private File released;

    @Before
    public void setUp() throws Exception {
        workspace = Files.createTempDirectory("ws").toFile();
        File release = Files.createTempDirectory("release").toFile();
        DefaultReleaseManager releaseManager = new DefaultReleaseManager();
        releaseManager.setReleaseLocation(release.getPath());
        // The static locator calls below reach the release area through this bean, which is how
        // they find the released 1.0.0 copy.
        MockServiceLocator.setMockBean(ReleaseManager.class, releaseManager);
        // Expected paths for released files are built from this folder.
        released = releaseManager.getClassReleaseLocation();
        TestDocuments.copy("MyClass.design", new File(workspace, "MyClass/src"), "MyClass.design");
        TestDocuments.copy("MyClass.design", new File(released, "MyClass/1.0.0"), "MyClass.design");
        // A folder that is not a version: the version list below still holds only 1.2.3 and 1.0.0.
        new File(released, "MyClass/not-a-version").mkdirs();
    }

    @After
    public void tearDown() {
        MockServiceLocator.setMockBean(ReleaseManager.class, null);
    }

    @Test
    public void classProjectsAreFoundLocallyOrReleased() throws Exception {
        // 1.2.3 is the version of the workspace copy, as the version list below confirms.
        Version local = new Version("1.2.3");
        Version old = new Version("1.0.0");
        assertEquals("[MyClass]", ClassProjectLocator.getLocalClassNames(workspace).toString());
        assertEquals("[MyClass]", ClassProjectLocator.getReleasedClassNames().toString());
        assertEquals(new File(workspace, "MyClass/src/MyClass.design"), ClassProjectLocator.getClass(workspace, "MyClass", local));
        // getLocalClass looks only in the workspace and gives null when the version there differs,
        // while getClass then falls back on the release area.
        assertNull(ClassProjectLocator.getLocalClass(workspace, "MyClass", old));
        assertEquals(new File(released, "MyClass/1.0.0/MyClass.design"), ClassProjectLocator.getClass(workspace, "MyClass", old));
        // With these flag values the released copy is not returned, so the same lookup that
        // succeeded above gives null.
        assertNull(ClassProjectLocator.getClass(workspace, "MyClass", old, true, false));
        // The workspace version comes before the released one.
        assertEquals("[1.2.3, 1.0.0]", ClassProjectLocator.getClassVersions(workspace, "MyClass").toString());
    }

    @Test
    public void deployUnitProjectsListFecsWithTimingAndTheirInstances() throws Exception {
        File du = new File(workspace, "MyClass_DU");
        TestDocuments.copy("MyClass_DU.instance", new File(du, "src/test/fec01"), "MyClass_DU.instance");
        // Only fec01 gets a timing file, so both FECs are listed but only fec01 appears among the
        // FEC instances.
        Files.write(new File(du, "src/test/fec01/fec01Timing.xml").toPath(), "<timing/>".getBytes());
        TestDocuments.copy("MyClass_DU.instance", new File(du, "src/test/fec02"), "MyClass_DU.instance");
        assertEquals(2, DeployUnitProjectLocator.getFECs(du).size());
        // Both instance files are copies of one file, so they yield a single instantiation class.
        assertEquals(1, DeployUnitProjectLocator.getInstantiationClasses(du).size());
        assertEquals("[fec01]", DeployUnitProjectLocator.getFecsInstances(du).keySet().toString());
    }

    @Test
    public void projectFilesAndViewsAreFound() throws Exception {
        FesaDocument design = new FesaDocument(new File(workspace, "MyClass/src/MyClass.design"));
        // The constants view path is derived from the project folder and class name, as
        // <project>/generated/xml/<class>ConstantsView.xml.
        assertEquals(new File(workspace, "MyClass/generated/xml/MyClassConstantsView.xml"),
                new ProjectFileFinder(design).getConstantsView());
        try {
            // A deploy-unit document has no constants view, so the finder throws instead of
            // returning a path.
            new ProjectFileFinder(TestDocuments.copy("MyClass_DU.deploy", new File(workspace, "DU/src"), "DU.deploy")).getConstantsView();
            fail("deploy units have no constants view");
        } catch (FesaException expected) {
            // expected
        }

        DesignClass myClass = (DesignClass) design.read();
        assertEquals(new File(workspace, "MyClass/generated/xml/MyClassSchedulingView.xml"),
                ClassViewsFinder.getView(workspace, myClass.getHeader(), ClassViewsFinder.ViewType.SCHEDULING));
        // Once the class header names the released version 1.0.0, the inherited view resolves into
        // the release folder rather than the workspace.
        myClass.setVersion(new Version("1.0.0"));
        assertEquals(new File(released, "MyClass/1.0.0/MyClassInheritedView.xml"),
                ClassViewsFinder.getView(workspace, myClass.getHeader(), ClassViewsFinder.ViewType.INHERITED));
        try {
            // The MyClass design refers to a class Peer that isn't in the workspace yet, which is
            // an XML error here.
            ClassViewsFinder.getAssociatedClassProps(myClass, workspace);
            fail("the associated class Peer is missing");
        } catch (FesaXmlException expected) {
            // expected
        }
        File peer = new File(workspace, "Peer/src");
        peer.mkdirs();
        // A minimal Peer design at 3.0.0 with one subscribable acquisition property and one
        // without the attribute.
        Files.write(new File(peer, "Peer.design").toPath(), ("<equipment-model><information><class-name>Peer</class-name>"
                + "<class-major-version>3</class-major-version><class-minor-version>0</class-minor-version>"
                + "<class-tiny-version>0</class-tiny-version></information><interface><device-interface><acquisition>"
                + "<acquisition-property name='Acq' subscribable='true'/><acquisition-property name='Hidden'/>"
                + "</acquisition></device-interface></interface></equipment-model>").getBytes());
        // Only the subscribable property is returned.
        assertEquals("[Acq]", ClassViewsFinder.getAssociatedClassProps(myClass, workspace).toString());
    }

    @Test
    public void schedulingUnitsAreFoundThroughTheConcurrencyLayer() throws Exception {
        // The include lists Acquire and Set, while the Default layer refers to Set and to Gone,
        // which is not included.
        DeployUnit du = new DeployUnit(XmlUtils.buildDocument("<deploy-unit><include><class-scheduling-view>"
                + "<scheduling-units><scheduling-unit name='MyClass::Acquire'/><scheduling-unit name='MyClass::Set'/>"
                + "</scheduling-units></class-scheduling-view></include><scheduler><concurrency-layer name='Default'>"
                + "<scheduling-unit scheduling-unit-name-ref='MyClass::Set'/>"
                + "<scheduling-unit scheduling-unit-name-ref='MyClass::Gone'/></concurrency-layer></scheduler></deploy-unit>"));
        SchedulingUnitFinder finder = new SchedulingUnitFinder();
        // assertSame shows the finder hands back the element from the include list itself, not a
        // copy.
        assertSame(du.getIncludedSchedulingUnitElements().get(0), finder.getIncludedSchedulingUnitElement(du, "MyClass", "Acquire"));
        // One entry per layer reference, in layer order; the unresolved reference to Gone yields
        // null rather than being skipped.
        assertEquals("[MyClass::Set, null]", names(finder, du));
        try {
            // An unknown layer name throws instead of returning an empty list.
            finder.getIncludedSchedulingUnitElements(du, "Other");
            fail("no such layer");
        } catch (FesaException expected) {
            // expected
        }
    }

    /**
     * Renders the elements of the Default layer as a bracketed list, writing null entries as
     * "null". The separator goes in only once the builder is longer than the opening "[", that is,
     * before every element but the first.
     */
    private static String names(SchedulingUnitFinder finder, DeployUnit du) throws FesaException {
        StringBuilder names = new StringBuilder("[");
        for (org.w3c.dom.Element e : finder.getIncludedSchedulingUnitElements(du, "Default")) {
            names.append(names.length() > 1 ? ", " : "").append(e == null ? "null" : e.getAttribute("name"));
        }
        return names.append("]").toString();
    }
}
