package cern.configdb.fesa.client;

import cern.configdb.fesa.FesaDataManagementService;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Client giving access to the FESA data management service, one instance per DB environment.
 */
public class FesaDataManagementClient {
    // store the file name of the properties file to use in the system properties
    static {
        // This runs once when the class is first loaded, before any getInstance call, so the
        // property is set before any Spring context is built here.
        System.setProperty("config.properties",
                "gsi_dev_datasource.properties");
    }

    private static final Logger LOGGER = Logger.getLogger(FesaDataManagementClient.class);

    /**
     * Each constant names a classpath properties file, and initialize publishes that file name
     * through system properties.
     */
    public enum DbEnvironment {
        DEV_GSI("resources/gsi-dev-datasource.properties"),
        TEST_GSI("resources/gsi-test-datasource.properties");

        private String configFile;

        private DbEnvironment(String file) {
            configFile = file;
        }

        public String getConfigFileName() {
            return configFile;
        }
    }

    /**
     * The constant name itself is sent to the service, as "NORMAL" or "WIPE", so renaming a
     * constant changes what the service receives.
     */
    public enum InsertionMode {
        NORMAL, WIPE
    }

    /**
     * The clients already created, one per DB environment
     */
    @Deprecated
    private static final Map<DbEnvironment, FesaDataManagementClient> instances = new HashMap<DbEnvironment, FesaDataManagementClient>();

    /**
     * the application context in which these beans and databases are hosted
     */
    private ApplicationContext context;

    /**
     * the data management service bean
     */
    private FesaDataManagementService service;

    /**
     * Constructor is private, others should call the getInstance method
     */
    private FesaDataManagementClient() {

    }

    /**
     * Specific getter to access the service directly
     * 
     * @return the data management service
     */
    public FesaDataManagementService getDataManagementService() {
        return service;
    }

    /**
     * @see FesaDataManagementService#insertClassDesign(String, String, String)
     */
    @Deprecated
    public void insertClassDesign(String xml, String username, String architecture) {
        service.insertClassDesign(xml, username, architecture);
    }

    /**
     * @see FesaDataManagementService#insertDeployment(String, String, String)
     */
    @Deprecated
    public void insertDeployment(String xml, String username, String architecture) {
        service.insertDeployment(xml, username, architecture);
    }

    /**
     * @see FesaDataManagementService#insertInstantiationUnit(String, String)
     */
    @Deprecated
    public void insertInstantiationUnit(String xml, String username) {
        service.insertInstantiationUnit(xml, username);
    }

    /**
     * @see FesaDataManagementService#insertInstantiationUnit(String, String, String)
     */
    @Deprecated
    public void insertInstantiationUnit(String xml, String username, InsertionMode mode) {
        // Checked before the call because mode.toString() would otherwise fail with a
        // NullPointerException.
        if (mode == null) {
            throw new IllegalArgumentException("InsertionMode can't be null");
        }

        service.insertInstantiationUnit(xml, username, mode.toString());
    }

    /**
     * @see FesaDataManagementService#extractInstantiationUnit(String, String)
     */
    @Deprecated
    public String extractInstantiationUnit(String deployUnitName, String serverName) {
        return service.extractInstantiationUnit(deployUnitName, serverName);
    }

    /**
     * Returns an instance of the client for the given <code>env</code>
     * 
     * @param env the DB environment to connect to
     * @return the client for that environment, created on first use
     */
    public static synchronized FesaDataManagementClient getInstance(DbEnvironment env) {
        if (env == null) {
            throw new IllegalArgumentException("DbEnvironment can't be null");
        }

        // Runs under the class lock, so two threads asking for the same environment get one client
        // and one Spring context.
        if (!instances.containsKey(env)) {
            FesaDataManagementClient newInstance = new FesaDataManagementClient();
            // Instances are only stored after initialize returns, so a failed context start leaves
            // nothing cached and the next call tries again.
            newInstance.initialize(env);
            instances.put(env, newInstance);
        }
        return instances.get(env);
    }

    /**
     * Initializes the class to communicate with the given <code>env</code> database.
     * 
     * @param env the DB environment to connect to
     */
    private void initialize(DbEnvironment env) {
        // Reads the field directly; getConfigFileName returns the same value.
        LOGGER.info(String.format("Connecting to environment '%s' using '%s' file", env.name(), env.configFile));
        // provide the properties file to use
        System.setProperty("fesa.client.contextPropertyLocation", env.configFile);
        // These are global JVM properties, so creating a second environment overwrites the values
        // left by the first one.
        System.setProperty("fesa.server.configuration", env.configFile);

        // the context and the service can be initialized
        this.context = new ClassPathXmlApplicationContext(
                "resources/gsi-client-context-local.xml");
        // Fails if the context holds no bean of this type, or more than one.
        this.service = context.getBean(FesaDataManagementService.class);
    }
}
