package cern.fesa.installation;

import cern.fesa.control.synchronization.Synchronizer;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Stand-in for the FESA installation's default synchronizer (the code generator). It does what a
 * build needs of it: a design gets its views in generated/xml (the scheduling view lists its
 * scheduling units), the project gets a Makefile, and the Makefile is stamped newer than the
 * document so that the document counts as synchronized. It generates no code.
 */
public class DefaultSynchronizer implements Synchronizer {

    /** Margin past the document's own time that FesaDocument.isSynchronized asks for */
    private static final long SYNCHRONIZED_MARGIN = 6000;

    @Override
    public void synchronize(FesaDocument fesaDocument) throws FesaException {
        synchronize(fesaDocument, true);
    }

    @Override
    public void synchronize(FesaDocument fesaDocument, boolean updateFiles) throws FesaException {
        File project = fesaDocument.getProjectPath();
        File makefile = new File(project, "Makefile");
        try {
            File xml = Files.createDirectories(new File(project, "generated" + File.separator + "xml").toPath()).toFile();
            if (fesaDocument.isDesignClass()) {
                writeViews((DesignClass) fesaDocument.read(), xml);
            }
            if (!makefile.exists()) {
                Files.write(makefile.toPath(), "all:\n\t@echo nothing to build for $(CPU)\n\nclean:\n".getBytes());
            }
        } catch (IOException e) {
            throw new FesaException("Could not synchronize " + fesaDocument + ": " + e.getMessage(), e);
        }
        makefile.setLastModified(Math.max(System.currentTimeMillis(), fesaDocument.lastModified() + SYNCHRONIZED_MARGIN));
    }

    private static void writeViews(DesignClass design, File xml) throws FesaException, IOException {
        String name = design.getName();
        StringBuilder units = new StringBuilder();
        for (Element unit : design.getElements("/equipment-model/scheduling-units/scheduling-unit")) {
            units.append("<scheduling-unit name=\"").append(name).append("::").append(unit.getAttribute("name")).append("\"/>");
        }
        Files.write(new File(xml, name + "SchedulingView.xml").toPath(), ("<class-scheduling-view class-name=\"" + name
                + "\"><scheduling-units>" + units + "</scheduling-units></class-scheduling-view>\n").getBytes());
        for (String kind : new String[] { "Inherited", "Composed", "Associated" }) {
            Files.write(new File(xml, name + kind + "View.xml").toPath(),
                    ("<class-" + kind.toLowerCase() + "-view class-name=\"" + name + "\"/>\n").getBytes());
        }
    }

    @Override
    public void clear() {
        // nothing cached
    }

    @Override
    public void synchronizeBeans(FesaDocument fesaDocument) {
        throw new UnsupportedOperationException("not part of the stand-in");
    }

    @Override
    public void synchronizeBeans(FesaDocument fesaDocument, File srcDir) {
        throw new UnsupportedOperationException("not part of the stand-in");
    }

    @Override
    public FesaDocument synchronizeDocumentation(FesaDocument fesaDocument) {
        throw new UnsupportedOperationException("not part of the stand-in");
    }

    @Override
    public File synchronizeHTMLDocumentation(FesaDocument fesaDocument) {
        throw new UnsupportedOperationException("not part of the stand-in");
    }

    @Override
    public void import210class(File javaClassFile, File destinationLocation, String module) {
        throw new UnsupportedOperationException("not part of the stand-in");
    }

    @Override
    public List<File> synchronizeSubsets(FesaDocument fesaDocument) {
        throw new UnsupportedOperationException("not part of the stand-in");
    }

    @Override
    public File synchronizeMockInstance(FesaDocument fesaDocument) {
        throw new UnsupportedOperationException("not part of the stand-in");
    }
}
