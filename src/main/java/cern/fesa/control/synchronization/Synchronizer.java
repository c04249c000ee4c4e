package cern.fesa.control.synchronization;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.List;

/**
 * Operations that regenerate beans, documentation, subsets and mock instances from a FesaDocument.
 * SynchronizerFactory hands out one implementation per FESA version.
 */
public interface Synchronizer {
    
    /**
     * Synchronize beans
     * 
     * @param fesaDocument
     * @throws FesaException
     */
    public abstract void synchronize(FesaDocument fesaDocument) throws FesaException;
    
    /**
     * Synchronize beans
     * 
     * @param fesaDocument
     * @param updateFiles
     *            update files even if they have not changed
     * @throws FesaException
     */
    public abstract void synchronize(FesaDocument fesaDocument, boolean updateFiles) throws FesaException;

    /**
     * Synchronize beans in the default source directory
     * 
     * @param fesaDocument
     * @throws FesaException
     */
    @Deprecated
    public abstract void synchronizeBeans(FesaDocument fesaDocument) throws FesaException;
    
    /**
     * Synchronize beans in the given directory
     * 
     * @param fesaDocument
     * @param srcDir
     * @throws FesaException
     */
    public abstract void synchronizeBeans(FesaDocument fesaDocument, File srcDir) throws FesaException;

    /**
     * Returns a FesaDocument for the documentation of the given document.
     */
    public abstract FesaDocument synchronizeDocumentation(FesaDocument fesaDocument) throws FesaException;

    /**
     * Returns the single HTML documentation file produced for the given document.
     */
    public abstract File synchronizeHTMLDocumentation(FesaDocument fesaDocument) throws FesaException;

    /**
     * Imports a 210 style java class to source directory
     * 
     * @param javaClassFile
     * @param destinationLocation
     *            Destination directory
     * @param module
     *            Module which java directory files are imported
     * @throws FesaException
     */
    public abstract void import210class(File javaClassFile, File destinationLocation, String module) throws FesaException;

    /**
     * Clears java generator caches
     */
    public abstract void clear();
    
    /**
     * Synchronizes the subsets
     * 
     * @param fesaDocument
     * @throws FesaException
     */
    public abstract List<File> synchronizeSubsets(FesaDocument fesaDocument) throws FesaException;
    
    /**
     * Returns the file written for the mock instance of the given document.
     */
    public abstract File synchronizeMockInstance(FesaDocument fesaDocument) throws FesaException;

}
