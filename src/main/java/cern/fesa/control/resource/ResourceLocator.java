package cern.fesa.control.resource;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Finds the resources of a FESA installation. An installation (the global base location and,
 * when set, a local one that comes first) is laid out as:
 * <pre>
 * config/&lt;file&gt;                          configuration files
 * migration/&lt;script&gt;                     migration scripts
 * framework/&lt;version&gt;/xml/...            schemas and model resources of a framework version
 * framework/&lt;version&gt;/lib/fesa-plugin.jar versioned plug-in library
 * codegen-core/&lt;version&gt;, codegen/&lt;version&gt; code generators
 * </pre>
 */
public class ResourceLocator {

    /**
     * Kinds of model resources, each in its own folder of a framework version
     */
    public enum ResourceType {
        /**
         * The constructor argument is the folder name below framework/<version> that
         * getModelResource looks in.
         */
        XML("xml");

        private final String folder;

        ResourceType(String folder) {
            this.folder = folder;
        }
    }

    private static final String CONFIG = "config";
    private static final String MIGRATION = "migration";
    private static final String FRAMEWORK = "framework";
    private static final String CODEGEN_CORE = "codegen-core";
    private static final String CODEGEN = "codegen";
    /**
     * Joined with File.separator so it can be appended below a framework version folder like the
     * other relative paths.
     */
    private static final String PLUGIN_LIB = "lib" + File.separator + "fesa-plugin.jar";

    /**
     * Stored as an absolute path, resolved against the working directory at the time the setter is
     * called.
     */
    private File baseResourcesLocation;

    /**
     * Optional; while null, only the global location is searched.
     */
    private File localBaseResourcesLocation;

    /**
     * The instance comes from ServiceLocator; this class keeps no singleton of its own.
     */
    public static ResourceLocator getInstance() {
        return ServiceLocator.getService(ResourceLocator.class);
    }

    public void setBaseResourcesLocation(String location) {
        this.baseResourcesLocation = new File(location).getAbsoluteFile();
    }

    public void setLocalBaseResourcesLocation(String location) {
        this.localBaseResourcesLocation = new File(location).getAbsoluteFile();
    }

    public boolean hasLocalBaseResourcesLocation() {
        return localBaseResourcesLocation != null;
    }

    /**
     * @return the base locations, the local one first
     */
    public List<String> getBaseResourcesLocationList() {
        List<String> locations = new ArrayList<>();
        for (File base : getBaseLocations()) {
            locations.add(base.getPath());
        }
        return locations;
    }

    public List<File> getAllFrameworkLocations() {
        return getAllLocations(FRAMEWORK);
    }

    public List<File> getAllCodegenCoreStandaloneLocations() {
        return getAllLocations(CODEGEN_CORE);
    }

    public List<File> getAllCodegenStandaloneLocations() {
        return getAllLocations(CODEGEN);
    }

    /**
     * @return the configuration file, from the local location when it holds it, else from the
     *         global one, whether it exists or not
     */
    public File getConfigurationResource(String name) {
        File local = hasLocalBaseResourcesLocation() ? new File(new File(localBaseResourcesLocation, CONFIG), name) : null;
        // Unlike find, this never throws: a file missing in both places still yields the global
        // path.
        return local != null && local.exists() ? local : new File(new File(baseResourcesLocation, CONFIG), name);
    }

    public File getMigrationResource(String script) {
        // Searched like the framework resources, local location first.
        return find(MIGRATION + File.separator + script);
    }

    public File getPluginLib(Version fesaVersion) {
        return find(frameworkPath(fesaVersion, PLUGIN_LIB));
    }

    public File getDesignClassSchema(Version fesaVersion) {
        return find(frameworkPath(fesaVersion, "xml" + File.separator + "design.xsd"));
    }

    public File getDeployUnitSchema(Version fesaVersion) {
        return find(frameworkPath(fesaVersion, "xml" + File.separator + "deploy-unit.xsd"));
    }

    public File getDocumentationClassSchema(Version fesaVersion) {
        return find(frameworkPath(fesaVersion, "xml" + File.separator + "documentation.xsd"));
    }

    /**
     * @return the model resource at the given path of a framework version
     * @throws FesaException when no location holds it
     */
    public File getModelResource(String path, Version fesaVersion, ResourceType type) throws FesaException {
        try {
            // Only here is the unchecked NoSuchElementException from find turned into a
            // FesaException; the other getters let it escape.
            return find(frameworkPath(fesaVersion, type.folder + File.separator + path));
        } catch (NoSuchElementException e) {
            throw new FesaException(e.getMessage(), e);
        }
    }

    private static String frameworkPath(Version fesaVersion, String path) {
        // The version is inserted through its string form, so a version whose text is 3.0 gives
        // framework/3.0/<path>.
        return FRAMEWORK + File.separator + fesaVersion + File.separator + path;
    }

    /**
     * Local first, so a file in the local location hides one at the same path in the global
     * location.
     */
    private List<File> getBaseLocations() {
        List<File> locations = new ArrayList<>();
        if (hasLocalBaseResourcesLocation()) {
            locations.add(localBaseResourcesLocation);
        }
        locations.add(baseResourcesLocation);
        return locations;
    }

    private List<File> getAllLocations(String folder) {
        List<File> locations = new ArrayList<>();
        for (File base : getBaseLocations()) {
            locations.add(new File(base, folder));
        }
        return locations;
    }

    /**
     * @return the first existing file at the given path of the base locations
     * @throws NoSuchElementException when none exists
     */
    private File find(String path) {
        for (File base : getBaseLocations()) {
            File file = new File(base, path);
            if (file.exists()) {
                return file;
            }
        }
        // The message lists every base that was searched, in search order.
        throw new NoSuchElementException("Resource " + path + " not found in " + getBaseLocations());
    }
}
