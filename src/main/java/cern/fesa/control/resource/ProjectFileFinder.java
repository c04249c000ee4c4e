package cern.fesa.control.resource;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;

import java.io.File;

/**
 * Class that helps finding common files in a FESA Class project. For
 * example, it is needed to find the ConstantView file in a FESA Class project.
 */
public class ProjectFileFinder {
    /** The constants view file name */
    public static final String CONSTANTS_VIEW = "ConstantsView.xml";

    private final FesaDocument fesaDocument;
    private FesaEntity fesaEntity = null;

    /**
     * Creates an instance of the ProjectFileFinder for the given
     * fesa document file
     * 
     * @param fesaDocument
     *            The fesa document file
     */
    public ProjectFileFinder(FesaDocument fesaDocument) {
        this.fesaDocument = fesaDocument;
    }

    /**
     * Reads the document lazily and caches the entity, so later calls do not read it again.
     */
    private FesaEntity getEntity() throws FesaException {
        if (fesaEntity == null) {
            fesaEntity = fesaDocument.read();
        }
        return fesaEntity;
    }

    /**
     * Calculates the generated folder in the given FESA class project
     * 
     * @return The generated folder.
     */
    public File getGeneratedFolder() {
        return new File(fesaDocument.getProjectPath(), "generated");
    }

    /**
     * Calculates the generated xml folder in the given FESA class project
     * 
     * @return The generated xml folder
     */
    public File getGeneratedXmlFolder() {
        return new File(getGeneratedFolder(), "xml");
    }

    /**
     * Finds the ConstantsView file for the FESA class
     * 
     * @return The ConstantsView file in the generated xml folder
     * @throws FesaException
     *             If the ConstantsView cannot be retrieved for this project.
     */
    public File getConstantsView() throws FesaException {
        // The check runs before the document is read, so non-class documents fail without being
        // parsed.
        if (!fesaDocument.isDesignClass()) {
            throw new FesaException("ConstantsView is only available for FESA classes");
        }
        String className = getEntity().getName();
        // The file name is the entity name prefixed to the suffix, e.g. class "Foo" gives
        // FooConstantsView.xml in generated/xml.
        // The file is not checked for existence; callers must handle a missing one.
        return new File(getGeneratedXmlFolder(), className + CONSTANTS_VIEW);
    }
}
