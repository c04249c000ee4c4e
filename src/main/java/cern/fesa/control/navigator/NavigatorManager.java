package cern.fesa.control.navigator;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

import java.io.File;

/**
 * Manager interface for FESA Navigator. Allows to prepare the navigator and launch it.
 */
public interface NavigatorManager {
    /**
     * Prepares the FESA Navigator - creates a temporary save file where defined design classes and instance or deploy
     * unit are saved with their modifications (saved in Workbench but not built). The file is not necessarily loaded in
     * the navigator (see {@link #launch(FesaDocument)} ).
     * 
     * @param fesaDocument the document passed to the navigator (either instance/fec document for preparing
     *            instance-specific properties values, tunes, etc., or deploy unit document)
     * @return the file sent to the navigator
     * @exception FesaException if preparing navigator fails
     */
    public File prepare(FesaDocument fesaDocument) throws FesaException;

    /**
     * Launches the FESA Navigator. Preparation must have been done before (see {@link #prepare(FesaDocument)}).
     * 
     * @param fesaDocument the document passed to the navigator (either instance/fec document for preparing
     *            instance-specific properties values, tunes, etc., or deploy unit document)
     * @exception FesaException if launching navigator fails
     */
    public void launch(FesaDocument fesaDocument) throws FesaException;
}
