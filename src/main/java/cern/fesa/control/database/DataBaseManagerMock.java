/*
 * Stands in for a database-backed manager without touching any database: both exports report
 * success while storing nothing, lookups return an empty list, and extraction returns null, so
 * callers must handle a missing document.
 */
package cern.fesa.control.database;

import cern.fesa.control.instantiation.InstantiationDefinition;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * This implementation of {@link DataBaseManager} doesn't interact with any database. The methods return empty or null values
 * by default.
 */
public class DataBaseManagerMock implements DataBaseManager {

    @Override
    public boolean export(FesaDocument deployUnitFile) throws FesaException {
        // Always true, so a caller sees a successful export even though nothing was stored.
        return true;
    }

    @Override
    public boolean export(FesaDocument deployUnitFile, String fecName) throws FesaException {
        return true;
    }

    @Override
    public List<InstantiationDefinition> getInstantiationDefinitions(String deployUnitName) {
        // The list is immutable, so callers cannot add definitions to it.
        return Collections.emptyList();
    }

    @Override
    public FesaDocument extractInstantiation(InstantiationDefinition instantiationDef, File targetFolder)
            throws FesaException {
        // Null rather than a document, and nothing is written to the target folder.
        return null;
    }
}
