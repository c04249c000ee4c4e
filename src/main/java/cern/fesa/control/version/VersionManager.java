package cern.fesa.control.version;

import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.FwkVersion;
import cern.fesa.model.version.Version;
import cern.fesa.model.version.VersionRange;
import cern.fesa.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class responsible for handling versions of different resource locations. The class keeps
 * track of different versions given the resource locator.
 */
public class VersionManager {

    /**
     * The logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(VersionManager.class);
    
    /**
     * Hidden file.
     */
    private static final String HIDE_FWK_FILE = ".unreleased";

    /**
     * The minimum plugin version file.
     */
    private static final String MIN_PLUGIN_VERSION_FILE = ".plugin_version_min";

    /**
     * The file listing, comma-separated, the CPUs a framework version builds for.
     */
    private static final String COMPATIBLE_CPUS_FILE = ".compatible_cpus";

    /**
     * String msg with "plugin needs update".
     */
    public static final String PLUGIN_NEEDS_UPDATE = "plugin needs update";

    /**
     * Get user credentials.
     */
    private CredentialProvider credentialProvider;

    /**
     * Resource locator with FESA home.
     */
    private ResourceLocator resourceLocator;

    /**
     * The enabled id version range.
     */
    private VersionRange enabledIdVersionRange;

    /**
     * Whether the CPUs a build offers are restricted by the framework versions.
     */
    private boolean checkCpuCompatibility;

    /**
     * Set the credential provider.
     * @param credentialProvider The credential provider.
     */
    public void setCredentialProvider(final CredentialProvider credentialProvider) {
        this.credentialProvider = credentialProvider;
    }

    /**
     * Set the resource locator.
     * @param resourceLocator The resource locator.
     */
    public void setResourceLocator(final ResourceLocator resourceLocator) {
        this.resourceLocator = resourceLocator;
    }

    /**
     * Sets the ENABLED_ID property, which receives a sequence of versions in the version range format
     * for enabled versions.
     * @param idSequence The sequence of versions in string form: {@code "1,1.1"}
     */
    public void setEnabledId(final String idSequence) {
        //split to have the array of versions
        String[] ids = idSequence.split(",");
        // The array is sized to every comma-separated entry. An entry that fails to parse is only
        // logged, and its slot stays null. For "1,x,1.1", slot 1 stays null.
        Version[] versions = new Version[ids.length];
        //create versions
        for (int i = 0; i < ids.length; i++) {
            try {
                // Entries are not trimmed, so "1, 1.1" passes " 1.1" with its leading space.
                versions[i] = new Version(ids[i]);
            } catch (FesaException e) {
                LOGGER.error("Failed to create version {}. check your spring property value", ids[i]);
            }
        }
        //set the version range with the enabled ids
        this.enabledIdVersionRange = new VersionRange(versions);
    }

    /**
     * Get the latest version of the set from the version collection. Note that the flag
     * includeDev will determine if developer versions should be included in the search or not.
     * @param versions The collection of versions to search for.
     * @param includeDev The flag determing if developer versions should be included or not.
     * @return The latest version of the collection.
     */
    private Version getLatestVersion(final SortedSet<Version> versions, final boolean includeDev) {
        // The set's iteration order is taken to be newest first; callers build it with a
        // reverse-order TreeSet, so the first accepted entry is the latest. Returns null when the
        // set is empty or, with includeDev false, holds only developer versions.
        for (Version version : versions) {
            //check if version is developer
            if (version.isDev() && !includeDev) {
                //skip (we are not including developer versions)
                continue;
            }
            return version;
        }
        return null;
    }

    /**
     * Get a set of available Framework versions.
     * Warning: both latest version and (MinVersionOfPlugin) can be from hidden framework versions!
     * @return All Framework versions available in set.
     */
    public SortedSet<FwkVersion> getAvailableFesaVersions() {
        // sort in reverse order, from newest to oldest
        SortedSet<FwkVersion> availableVersions
                = new TreeSet<FwkVersion>(Collections.reverseOrder());
        
        // If the admin check fails, the user is treated as non-admin, so unreleased frameworks are
        // left out rather than exposed.
        boolean isAdmin = false;
        try {
            isAdmin = credentialProvider.isAdmin();
        } catch (FesaException e) {
            LOGGER.error("Could not determine if user is admin");
        }
        //get framework directories
        List<File> frameworkLocations = this.resourceLocator.getAllFrameworkLocations();
        //iterate directories
        for (int i = 0; i < frameworkLocations.size(); i++) {
            //get the directory reference
            File framework = frameworkLocations.get(i);
            //get all versions under directories
            Set<File> versions = FileUtils.listDirectories(framework);
            //iterate versions
            for (File v : versions) {
                try {
                    //check if framework is flagged as private development
                    boolean isUnreleased = new File(v, HIDE_FWK_FILE).exists();
                    // Default used when the minimum-plugin file is absent, unreadable or
                    // unparsable.
                    Version minPluginVersion = new Version(0, 0, 0);
                    // Only the first location counts as local, and only when a local base
                    // resources location exists. This relies on the locator listing the local
                    // location first.
                    boolean local = this.resourceLocator.hasLocalBaseResourcesLocation() && i == 0;
                    // marks unreleased versions that are listed for admin users
                    boolean hidden = isAdmin && isUnreleased;

                    // non-admin users do not see unreleased versions
                    if (isUnreleased && !isAdmin) {
                        // Skipped before reading the plugin file, so unreleased frameworks cost no
                        // file access for non-admins.
                        continue;
                    }
                    //read the minimum plugin version file - if present
                    File minversionFile = new File(v, MIN_PLUGIN_VERSION_FILE);
                    if (minversionFile.exists()) {
                        try {
                            // The whole file content is parsed as the version; any parse or read
                            // error leaves the 0.0.0 default.
                            minPluginVersion = new Version(FileUtils.readFile(minversionFile));
                        } catch (IOException e) {
                            LOGGER.error("Could not read file {}", minversionFile.getName());
                        } catch (FesaException e) {
                            LOGGER.error("Could not get version from file");
                        }
                    }

                    Set<String> cpus = Collections.emptySet();
                    File cpusFile = new File(v, COMPATIBLE_CPUS_FILE);
                    if (cpusFile.exists()) {
                        try {
                            cpus = new TreeSet<String>(Arrays.asList(FileUtils.readFile(cpusFile).trim().split(",")));
                        } catch (IOException e) {
                            LOGGER.error("Could not read file {}", cpusFile.getName());
                        }
                    }

                    // TreeSet.add ignores an entry that compares equal to one already present, so
                    // a version found in several locations keeps the entry from the earliest
                    // location in the list.
                    availableVersions.add(new FwkVersion(v.getName(), minPluginVersion, local, hidden, cpus));
                } catch (FesaException e) {
                    // One bad version directory is logged and skipped; the remaining directories
                    // are still listed.
                    LOGGER.error("Could not create framework version {}", v.getName());
                }
            }
        }
        return availableVersions;
    }

    /**
     * Get the latest available non-developer version for FESA where the user has privileges. It might be
     * a hidden version.
     * @return The latest FESA version.
     */
    public FwkVersion getLatestFesaVersion() {
        // The set is newest first, so the first non-developer entry is the latest. It may be
        // hidden for admins. Returns null if only developer versions or none exist.
        SortedSet<FwkVersion> availableVersions = this.getAvailableFesaVersions();
        //filter out developer versions
        for (FwkVersion version : availableVersions) {
            if (!version.isDev()) {
                //return the version as it is the latest
                return version;
            }
        }
        return null;
    }

    /**
     * Get the available versions on the given locations.
     * @param locations The locations to get versions from.
     * @return The sorted set of versions.
     */
    private SortedSet<Version> getAllVersionsFromLocations(final List<File> locations) {
        // sort in reverse order, from newest to oldest
        SortedSet<Version> availableVersions = new TreeSet<Version>(Collections.reverseOrder());
        // Directory names that do not parse as versions are logged and skipped. Duplicates across
        // locations collapse into one entry.
        for (int i = 0; i < locations.size(); i++) {
            File directory = locations.get(i);
            Set<File> versions = FileUtils.listDirectories(directory);
            for (File v : versions) {
                try {
                    availableVersions.add(new Version(v.getName()));
                } catch (FesaException e) {
                    LOGGER.error("Could not create version {} from directory {}", v.getName(), directory);
                }
            }
        }
        return availableVersions;
    }

    /**
     * Get the available codegen core standalone versions from the local and global repositories.
     * @return The set of available versions.
     */
    public SortedSet<Version> getAvailableCodegenCoreStandaloneVersions() {
        return this.getAllVersionsFromLocations(this.resourceLocator.getAllCodegenCoreStandaloneLocations());
    }
    
    /**
     * Get the available codegen standalone versions from the local and global repositories.
     * @return The set of available versions.
     */
    public SortedSet<Version> getAvailableCodegenStandaloneVersions() {
        return this.getAllVersionsFromLocations(this.resourceLocator.getAllCodegenStandaloneLocations());
    }

    /**
     * Get the latest codegen code generation standalone version from the local/global
     * repository from the available versions. Note that includeDev will determine if developer versions
     * should be included or not.
     * @param includeDev Flag determining if developer versions should be included or not.
     * @return The latest version from the available repositories.
     */
    public Version getLatestCodegenCoreStandaloneVersion(final boolean includeDev) {
        SortedSet<Version> availableVersions = this.getAvailableCodegenCoreStandaloneVersions();
        return this.getLatestVersion(availableVersions, includeDev);
    }

    /**
     * Get the latest codegen proxy generation standalone version from the local/global
     * repository from the available versions. Note that includeDev will determine if developer versions
     * should be included or not.
     * @param includeDev Flag determining if developer versions should be included or not.
     * @return The latest version.
     */
    public Version getLatestCodegenStandaloneVersion(final boolean includeDev) {
        SortedSet<Version> availableVersions = this.getAvailableCodegenStandaloneVersions();
        return this.getLatestVersion(availableVersions, includeDev);
    }

    /**
     * Get the version range for enabled ids.
     * @return The version range.
     */
    public VersionRange getEnabledIdVersionRange() {
        // Null until setEnabledId has been called.
        return this.enabledIdVersionRange;
    }

    public void setCheckCpuCompatibility(final boolean checkCpuCompatibility) {
        this.checkCpuCompatibility = checkCpuCompatibility;
    }

    public boolean isCheckCpuCompatibility() {
        return this.checkCpuCompatibility;
    }

    /**
     * Get the available framework version equal to the given version.
     * @param version The version.
     * @return The framework version, with its flags and compatible CPUs.
     * @throws FesaException if no such framework version is available.
     */
    public FwkVersion getFwkVersionFromVersion(final Version version) throws FesaException {
        for (FwkVersion fwkVersion : this.getAvailableFesaVersions()) {
            if (fwkVersion.equals(version)) {
                return fwkVersion;
            }
        }
        throw new FesaException("Framework version " + version + " is not available");
    }

}
