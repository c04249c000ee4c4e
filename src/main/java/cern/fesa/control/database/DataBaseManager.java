/*
 * Declares what a database manager must offer: exporting a deploy-unit document, either whole or
 * for one named FEC, and finding a deploy unit's instantiation definitions so that each can be
 * extracted into a folder as a document.
 */
package cern.fesa.control.database;

import cern.fesa.control.instantiation.InstantiationDefinition;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.List;

/**
 * Interface of manager to interact with the FESA database.
 */
public interface DataBaseManager {

    public boolean export(FesaDocument deployUnitFile) throws FesaException;

    public boolean export(FesaDocument deployUnitFile, String fecName) throws FesaException;

    public List<InstantiationDefinition> getInstantiationDefinitions(String deployUnitName);

    /**
     * Takes a definition such as those listed by getInstantiationDefinitions and returns the
     * document written for it under the target folder.
     */
    public FesaDocument extractInstantiation(InstantiationDefinition instantiationDef, File targetFolder)
            throws FesaException;
}
