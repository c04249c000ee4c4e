package cern.fesa.control.instantiation;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.Map;

/**
 * Interface of manager to create and promote instantiation file.
 */
public interface InstantiationManager {

    /**
     * Prefix for default instance file names.
     */
    String DEFAULT_INSTANCE_NAME_PREFIX = "DeviceData_";
    /**
     * Suffix for timing files.
     */
    String TIMING_FILE_EXTENSION = "Timing.xml";

    /**
     * Creates a new FEC.
     *
     * @param deployUnit
     *         a FesaDocument object for which to create a test FEC
     * @param fecName
     *         the name of FEC to create
     * @param fecConfigs
     *         FEC configuration for the new FEC
     * @param fecState
     *         state flag for the new FEC
     * @return the newly created FEC as a File object
     */
    File createFec( FesaDocument deployUnit, String fecName, Map<String, String> fecConfigs, boolean fecState )
            throws FesaException;

    /**
     * Implementations may require folderOrFile to be a folder; the default one writes the new file
     * into it by name.
     */
    FesaDocument createInstance( FesaDocument deployUnit, File folderOrFile, String instanceName, FesaDocument baseFile )
            throws FesaException;

    /**
     * Rewrites the instance file against its schema, keeping a ".backup" copy alongside in the
     * default implementation.
     */
    void promoteInstance( FesaDocument instanceFile ) throws FesaException;

    /**
     * @return map of default and custom FEC configurations
     */
    Map<String, String[]> getFecConfigs();
}
