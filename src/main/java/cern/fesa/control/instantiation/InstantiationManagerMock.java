/*
 * Stands in for an instantiation manager that creates nothing: FEC and instance creation return
 * null, promotion does nothing, and the FEC configuration map is empty.
 */
package cern.fesa.control.instantiation;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.Collections;
import java.util.Map;

/**
 * This implementation of {@link InstantiationManager} doesn't create or promote instantiation files.
 */
public class InstantiationManagerMock implements InstantiationManager {
    @Override
    public File createFec(FesaDocument deployUnit, String fecName, Map<String, String> fecConfigs, boolean fecState)
            throws FesaException {
        // Returns null instead of a folder, so callers must not assume that a FEC directory
        // exists.
        return null;
    }

    @Override
    public FesaDocument createInstance(FesaDocument deployUnit, File fecFolder, String instanceName, FesaDocument baseFile)
            throws FesaException {
        return null;
    }

    /**
     * Leaves the instance file unchanged and throws nothing.
     */
    @Override
    public void promoteInstance(FesaDocument instanceFile) throws FesaException {

    }

    @Override
    public Map<String, String[]> getFecConfigs() {
        return Collections.emptyMap();
    }
}
