/*
 * Gives out one cached client per database environment, each holding a FesaDataManagementService
 * bean taken from a Spring XML context. getInstance checks the environment, builds and initializes
 * a client on the first request for it, and returns the cached client after that. initialize puts
 * the environment's properties file path into system properties before building the context, then
 * picks the remote or local context file from a system property. The deprecated insert and extract
 * methods pass their arguments straight to that service.
 */
package cern.configdb.fesa.client;

import cern.configdb.fesa.FesaDataManagementService;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class FesaDataManagementClient {
	private static final Logger LOGGER;
	@Deprecated
	private static final Map<DbEnvironment, FesaDataManagementClient> instances;
	private ApplicationContext context;
	private FesaDataManagementService service;
	
	static{
		// This runs in the static block, so it is set before any client is created.
		System.setProperty("config.properties", "gsi_dev_datasource.properties");
		
		LOGGER = Logger.getLogger(FesaDataManagementClient.class);
		
		instances = new HashMap<DbEnvironment, FesaDataManagementClient>();
	}
	
	/**
	 * Each constant holds the classpath location of its properties file, which initialize passes
	 * on through system properties.
	 */
	public enum DbEnvironment {
		DEV_GSI("resources/gsi-dev-datasource.properties"),
		TEST_GSI("resources/gsi-test-datasource.properties"),
		TEST_GSI_REMOTE("resources/gsi-fesa-test-client.properties"),
		PRO_GSI("resources/gsi-pro-datasource.properties");

		private String configFile;
		
		private DbEnvironment(String file) {
			configFile = file;
		}
		
		public String getConfigFileName() {
			return configFile;
		}
	}
	public enum InsertionMode {
		NORMAL, 
		WIPE
	}

	private FesaDataManagementClient() {
		// Singleton constructor
	}

	public FesaDataManagementService getDataManagementService() {
		return service;
	}

	@Deprecated
	public void insertClassDesign(String xml, String username,
			String architecture) {
		service.insertClassDesign(xml, username, architecture);
	}

	@Deprecated
	public void insertDeployment(String xml, String username,
			String architecture) {
		service.insertDeployment(xml, username, architecture);
	}

	@Deprecated
	public void insertInstantiationUnit(String xml, String username) {
		service.insertInstantiationUnit(xml, username);
	}

	@Deprecated
	public void insertInstantiationUnit(String xml, String username,
			InsertionMode mode) {
		// The service receives mode.toString(), so WIPE is sent as "WIPE".
		if(mode==null){
			throw new IllegalArgumentException("InsertionMode can't be null");
		}
		
		service.insertInstantiationUnit(xml, username, mode.toString());
	}

	@Deprecated
	public String extractInstantiationUnit(String deployUnitName,
			String serverName) {
		return service.extractInstantiationUnit(deployUnitName, serverName);
	}

	/**
	 * The method is synchronized on the class, so two first requests for one environment can't
	 * both build a context. If initialize throws, put is never reached and a later call tries
	 * again.
	 */
	public synchronized static FesaDataManagementClient getInstance(DbEnvironment env) {
		if(env==null){
			throw new IllegalArgumentException("DbEnvironment can't be null");
		}
		
		if(instances.containsKey(env)==false){
			FesaDataManagementClient newInstance = new FesaDataManagementClient();
			newInstance.initialize(env);
			instances.put(env, newInstance);
		}
		return instances.get(env);
	}
	
	private void initialize(DbEnvironment env){

		LOGGER.info(String.format("Connecting to environment '%s' using '%s' file", env.name(), env.configFile));
		// These are process-wide system properties, so initializing a later environment overwrites
		// the values set here.
		System.setProperty("fesa.client.contextPropertyLocation", env.configFile);
		System.setProperty("fesa.server.configuration", env.configFile);
		
		// Loads the remote or local Spring context depending on the remote setup property
		String gsiEnvSetup = System.getProperty("gsi.fesa.client.dbenvironment.remote", "false");
		// Any value other than "true" in any case, including the default "false", selects the
		// local context.
		if ("true".equalsIgnoreCase(gsiEnvSetup)) {
			context = new ClassPathXmlApplicationContext("resources/gsi-client-context-remote.xml");
		} else {
			context = new ClassPathXmlApplicationContext("resources/gsi-client-context-local.xml");
		}

		// The bean is looked up by type, and Spring's getBean throws if the context holds no such
		// bean or more than one.
		service = context.getBean(FesaDataManagementService.class);
	}
}
