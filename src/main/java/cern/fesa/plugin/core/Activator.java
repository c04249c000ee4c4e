/*
 * Starts and stops the plug-in and applies the stored preferences to logging, resources, build,
 * repository access and editors. start publishes the shared instance, sets English messages, loads
 * a default log4j setup, then reads one preference store and passes its values to the logging,
 * service, build, SVN and lab-parameter setup in a fixed order. The deploy-unit scan runs last
 * because it depends on those settings. stop clears the static instance, so getDefault returns
 * null outside the started life cycle.
 */
package cern.fesa.plugin.core;

import cern.fesa.control.build.BuildManager;
import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.control.validation.internal.FesaGrammarPool;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.plugin.finder.DeployUnitFinder;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.preference.LoggingPreferencePage;
import cern.fesa.plugin.view.BrowserView;
import cern.fesa.plugin.view.ConsoleView;
import cern.fesa.utils.service.ServiceLocator;
import cern.fesa.utils.service.VersionedServiceLocator;

import java.io.File;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.team.svn.core.operation.AbstractActionOperation;
import org.eclipse.team.svn.core.operation.remote.management.AddRepositoryLocationOperation;
import org.eclipse.team.svn.core.resource.IRepositoryLocation;
import org.eclipse.team.svn.core.svnstorage.SVNRemoteStorage;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The Activator class controls the plug-in life cycle.
 */
public class Activator extends AbstractUIPlugin {

    /**
     * The plug-in ID.
     */
    public static final String PLUGIN_ID = "cern.fesa.plugin.ui";

    /**
     * The logger.
     */
    private static final Logger LOGGER = Logger.getLogger(Activator.class);

    /**
     * The shared instance.
     */
    private static Activator instance;

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public void start(final BundleContext context) throws Exception {
        super.start(context);
        // Assigned only after the superclass has started, so getDefault returns null until this
        // point and again after stop.
        instance = this;
        
        //---- Set default locale (messages) to English.
        Messages.setLocale(Locale.ENGLISH);

        //---- Setup startup logging.
        configureStartupLogger();
        //---- Trigger creation of preference store object and listeners.
        final IPreferenceStore store = getPreferenceStore();
        
        //---- Shared logging console-- FesaLog
        final ConsoleView consoleView = new ConsoleView();
        //---- Retrieve appropriate log level and directory.
        final Logger root = Logger.getRootLogger();
        // The level is stored as an int in the preference store, and
        // LoggingPreferencePage.getLevel maps it to a log4j Level.
        root.setLevel(LoggingPreferencePage.getLevel(store.getInt("fesaLog.level")));
        final String dir = store.getString("fesaLog.directory");
        // configureStartupLogger already points logging at the default directory, so the directory
        // is reconfigured only when the user chose a different one.
        if (!dir.equals(LoggingPreferencePage.DEFAULT_LOG_DIRECTORY)) {
            LoggingPreferencePage.configureLogDirectory(root, new File(dir));
        }

        // The console view is attached to the root logger, so events from every logger that reach
        // the root also appear in the shared console.
        root.addAppender(consoleView);
        consoleView.initialize();
        
        // <Fesa local resources loading>
        final String localpath = store.getString("fesaResources");
        // A local resource location is applied only when the flag is set and the path is
        // non-empty; otherwise ResourceLocator keeps its own setting.
        if (store.getBoolean("IS_LOCAL_RESOURCES") && (!localpath.isEmpty())) {
            ResourceLocator.getInstance().setLocalBaseResourcesLocation(localpath);
        }
        
        // </Fesa local resources loading>

        // retrieve reload option
        final boolean forceReload = store.getBoolean("fesaReloadResources");
        // The same reload flag goes to both the service locator and the synchronizer factory, so
        // they agree on whether cached resources are reloaded.
        VersionedServiceLocator.setForceReload(forceReload);
        SynchronizerFactory.getInstance().setForceReload(forceReload);
        
        // lock grammar pool
        if (forceReload) {
            // The grammar pool is locked only when a reload is forced.
            FesaGrammarPool.getInstance().lockPool();
        }

        // Initialization of Browser Views
        final BrowserView view = ServiceLocator.getService(BrowserView.class);
        view.init();
        final BuildManager buildManager = ServiceLocator.getService(BuildManager.class);
        // CDTProjectManager.configureMakeTargets reads this value back to build the -jN argument
        // of each CPU build target.
        buildManager.setNumberOfThreads(store.getInt("NB_BUILD_THREADS"));
        
        //---- Configure SVN repository locations at workspace start-up.
        configureSVNRepositoryLocations();

        //---- Read Fesa lab plugin preferences and store the values in the lab parameters.
        initializeLabConstants(store);

        //---- Enable default setting for line number in editor windows.
        setEditorPreferences();
        
        // User Preference Store must be correctly set before this
        DeployUnitFinder deployUnitFinder = ServiceLocator.getService(DeployUnitFinder.class);
        // Runs last because it needs the preference-derived settings above, including the lab
        // parameters and build manager configuration.
        deployUnitFinder.findLocalDeployUnitProjects();

    }

    /**
     * Method to control line number preference.
     */
    private void setEditorPreferences() {
        //---- Enabling the editors line number
        LOGGER.info("Enable line numbers in the editors.");
        final IPreferenceStore store = EditorsUI.getPreferenceStore();
        // EditorsUI keeps the preference store shared by text editors, so line numbers are
        // switched on in every editor on each start.
        store.setValue("lineNumberRuler", true);
        LOGGER.trace("Show line numbers in editors is enabled.");
    }

    /**
     * Sets lab parameters through lab object.
     * 
     * @param pluginPreferenceStore plug-in preference store.
     */
    private void initializeLabConstants(final IPreferenceStore pluginPreferenceStore) {
        // These static values are copied once, when start runs, from the same store used for
        // logging and build settings.
        LabParameters.DONT_CHECK_REPOSITORY = pluginPreferenceStore.getBoolean("DONT_CHECK_REPOSITORY");
        LabParameters.DONT_GENERATE_SOURCES = pluginPreferenceStore.getBoolean("DONT_GENERATE_SOURCES");
        LabParameters.DONT_COMPILE_SOURCES = pluginPreferenceStore.getBoolean("DONT_COMPILE_SOURCES");
        LabParameters.EXPORT_TO_DATABASE = pluginPreferenceStore.getBoolean("EXPORT_TO_DATABASE");
        LabParameters.INSTALL_COMMAND = pluginPreferenceStore.getString("INSTALL_COMMAND");
        LabParameters.INSTALL_GROUP = pluginPreferenceStore.getString("INSTALL_GROUP");
        LabParameters.ALLOW_INVALID_CLASS_TEMPLATES =
                pluginPreferenceStore.getBoolean("ALLOW_INVALID_CLASS_TEMPLATES");
        LabParameters.FORMAT_DESIGN_DOCUMENTS_ON_SAVE =
                pluginPreferenceStore.getBoolean("FORMAT_DESIGN_DOCUMENTS_ON_SAVE");
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public void stop(final BundleContext context) throws Exception {
        // Cleared before the superclass stops, so callers of getDefault see null during and after
        // shutdown.
        instance = null;
        super.stop(context);
    }

    /**
     * Returns the shared instance.
     * 
     * @return the shared instance
     */
    public static Activator getDefault() {
        return instance;
    }

    /**
     * Configures logging.
     */
    private void configureStartupLogger() {
        // This is the same default directory that start compares with the user preference before
        // reconfiguring the log directory.
        final File logDirectory = new File(LoggingPreferencePage.DEFAULT_LOG_DIRECTORY);
        if (!logDirectory.exists()) {
            logDirectory.mkdirs();
        }
        // The system property is set before configuring log4j so that the bundled
        // fesaLog.properties can refer to it with ${fesaLog.directory}.
        System.setProperty("fesaLog.directory", logDirectory.getAbsolutePath());
        PropertyConfigurator.configure(Activator.class.getResource("/fesaLog.properties"));
    }

    /**
     * Adds repository location to SVN browser.
     * 
     * @param location URL of repository
     * @param label label for repository in browser
     */
    @SuppressWarnings("unused")
    private void addRepositoryLocation(final String location, final String label) {
        final SVNRemoteStorage svn = SVNRemoteStorage.instance();
        boolean exist = false;
        final IRepositoryLocation[] locations = svn.getRepositoryLocations();
        // Every existing location is compared by exact URL string, and a single match is enough to
        // skip adding a new one.
        for (final IRepositoryLocation l : locations) {
            if (l.getUrl().equals(location)) {
                exist = true;
            }
        }
        if (!exist) {
            final IRepositoryLocation newLocation = svn.newRepositoryLocation();
            newLocation.setUrl(location);
            newLocation.setLabel(label);
            // If the credential provider throws FesaException, the location is still added, but
            // without a user name or password.
            try {
                final CredentialProvider credentials = ServiceLocator.getService(CredentialProvider.class);
                newLocation.setUsername(credentials.getUserName());
                newLocation.setPassword(credentials.getPassword());
                newLocation.setPasswordSaved(true);
            } catch (FesaException e) {
            }
            final AddRepositoryLocationOperation add = new AddRepositoryLocationOperation(newLocation);
            // Passing null runs the operation without a progress monitor on the calling thread.
            add.run(null);

        }
    }

    /**
     * Configure SVN repository locations.
     */
    private void configureSVNRepositoryLocations() {
    	String SVNtrunk = "trunk";
    	String SVNtag = "tag";
    	String SVNbranches = "branches";
    	RepositoryManager manager = ServiceLocator.getService(RepositoryManager.class);
        // These start as empty strings so that a FesaException in the try block leaves values the
        // checks below treat as not configured.
        String repositoryUrlClasses = "";
        String repositoryUrlDeployUnits = "";
        String password = "";
        String username = "";
        CredentialProvider credentialProvider = ServiceLocator.getService(CredentialProvider.class);
        // The order of the calls matters: if getPassword throws, username is still "", so the
        // credential check below logs the message and nothing is created.
        try {
            repositoryUrlClasses = manager.getProjectsRepositoryLocation(ProjectType.CLASS_PROJECT);
            repositoryUrlDeployUnits = manager.getProjectsRepositoryLocation(ProjectType.DEPLOY_UNIT_PROJECT);
            password = credentialProvider.getPassword();
            username = credentialProvider.getUserName();
        } catch (FesaException e1) {
            LOGGER.error(e1.getMessage());
        }

        // A null or empty user name or password stops all location creation, and only an
        // informational message is logged.
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            LOGGER.info("Please configure the FESA preferences for repository access credentials first.");
        } else {
            //---- Check if the SVN repository locations already exists.
            @SuppressWarnings({"deprecation"})
            final IRepositoryLocation[] existingLocations = SVNRemoteStorage.instance().getRepositoryLocations();
            //---- Create the location only if location with same url not already exists.
            boolean bCreateClassLocation = true;
            boolean bCreateDeployUnitLocation = true;
            IRepositoryLocation location = null;
            if (existingLocations.length > 0) {
                // Each existing location is compared against both URLs. If the class and
                // deploy-unit URLs are equal, one match clears both flags.
                for (IRepositoryLocation r : existingLocations) {
                    if (r.getUrl().equals(repositoryUrlClasses)) {
                        bCreateClassLocation = false;
                        LOGGER.debug("SVN Repository Location for FESA classes: " + repositoryUrlClasses + " already existing.");
                    }
                    if (r.getUrl().equals(repositoryUrlDeployUnits)) {
                        bCreateDeployUnitLocation = false;
                        LOGGER.debug("SVN Repository Location for FESA classes: " + repositoryUrlDeployUnits + " already existing.");
                    }
                }
            }
            // Example: if the class URL is already registered and the deploy-unit URL is not, only
            // the second block runs. An empty URL, for instance from a failed lookup, is never
            // added.
            if (!repositoryUrlClasses.isEmpty() && bCreateClassLocation) {
                AbstractActionOperation createOp = null;
                location = SVNRemoteStorage.instance().newRepositoryLocation();
                location.setUrl(repositoryUrlClasses);
                location.setLabel(repositoryUrlClasses);
                // Enabling the structure makes the trunk, tag and branches names below apply as
                // the standard folder layout of the location.
                location.setStructureEnabled(true); // checkbox ticked on SVN repository configuration window.
                location.setTrunkLocation(SVNtrunk); // trunk location name.
                location.setTagsLocation(SVNtag); // tags location name.
                location.setBranchesLocation(SVNbranches); // branches location name.
                location.setUsername(username);
                location.setPassword(password);
                location.setPasswordSaved(true);
                location.setAuthorNameEnabled(false);
                createOp = new AddRepositoryLocationOperation(location);
                // Runs synchronously with no progress monitor, so the location exists before the
                // deploy-unit check below.
                createOp.run(null);
                LOGGER.info("SVN repository location for FESA classes: " + repositoryUrlClasses);
            }
            // Mirrors the class-location block, so the same settings apply. A change to one block
            // usually needs the same change in the other.
            if (!repositoryUrlDeployUnits.isEmpty() && bCreateDeployUnitLocation) {
                AbstractActionOperation createOp = null;
                location = SVNRemoteStorage.instance().newRepositoryLocation();
                location.setUrl(repositoryUrlDeployUnits);
                location.setLabel(repositoryUrlDeployUnits);
                location.setStructureEnabled(true); // checkbox ticked on SVN repository configuration window.
                location.setTrunkLocation(SVNtrunk); // trunk location name.
                location.setTagsLocation(SVNtag); // tags location name.
                location.setBranchesLocation(SVNbranches); // branches location name.
                location.setUsername(username);
                location.setPassword(password);
                location.setPasswordSaved(true);
                location.setAuthorNameEnabled(false);
                createOp = new AddRepositoryLocationOperation(location);
                createOp.run(null);
                LOGGER.info("SVN repository location for FESA deploy-units: " + repositoryUrlDeployUnits);
            }
        }
    }
}
