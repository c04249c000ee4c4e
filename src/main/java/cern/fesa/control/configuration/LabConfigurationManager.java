/*
 * Holds the plug-in's lab settings, which Spring injects through the setters, and serves them
 * through the repository and configuration interfaces. Once all setters have run,
 * afterPropertiesSet copies the SVN authentication method, SSL truststore path and TNS admin path
 * into JVM-wide system properties, then logs whether the current user is an administrator. The
 * setters must therefore run before afterPropertiesSet, and the properties it writes stay visible
 * to everything else in the same JVM.
 */
package cern.fesa.control.configuration;

import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class LabConfigurationManager implements InitializingBean, RepositoryManager, ConfigurationManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(LabConfigurationManager.class);
    /**
     * Written to svnkit.http.methods. Like the truststore and TNS admin values, it must be set
     * before afterPropertiesSet, because System.setProperty throws NullPointerException on a null
     * value.
     */
    private String svnAuthentication;
    private String javaSSLTruststore;
    private String repositoryUrlClasses;
    private String repositoryUrlDeployUnits;
    private String oracleNetTns_admin;
    private CredentialProvider credentialProvider;
    private boolean subsetImplementation;

    public void setSvnAuthentication(String svnAuthentication) {
        this.svnAuthentication = svnAuthentication;
    }

    public void setJavaSSLTruststore(String javaSSLTruststore) {
        this.javaSSLTruststore = javaSSLTruststore;
    }

    public void setRepositoryUrlClasses(String repositoryUrlClasses) {
        this.repositoryUrlClasses = repositoryUrlClasses;
    }

    public String getRepositoryUrlClasses() {
        return repositoryUrlClasses;
    }


    public void setRepositoryUrlDeployUnits(String repositoryUrlDeployUnits) {
        this.repositoryUrlDeployUnits = repositoryUrlDeployUnits;
    }

    public String getRepositoryUrlDeployUnits() {
        return repositoryUrlDeployUnits;
    }


    public void setOracleNetTns_admin(String oracleNetTns_admin) {
        this.oracleNetTns_admin = oracleNetTns_admin;
    }

    public void setCredentialProvider(CredentialProvider credentialProvider) {
        this.credentialProvider = credentialProvider;
    }

    public void setSubsetImplementation(boolean subsetImplementation) {
        this.subsetImplementation = subsetImplementation;
    }

    @Override
    public boolean getSubsetImplementation() {
        return subsetImplementation;
    }

    @Override
    public String getProjectsRepositoryLocation(ProjectType type) {
        // CLASS_PROJECT selects the classes URL; every other type, including null, falls through
        // to the deploy-unit URL.
        return type == ProjectType.CLASS_PROJECT ? repositoryUrlClasses : repositoryUrlDeployUnits;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Spring calls this once, after all setters. Since system properties are global to the
        // JVM, these values replace any set earlier for the same keys.
        setSystemProperties();
        
        // print some configuration for logging
        LOGGER.trace("Running FESA plug-in as FESA administrator " + isAdmin());
    }
    
    private void setSystemProperties() {
        System.setProperty("svnkit.http.methods", svnAuthentication);
        LOGGER.trace("svnkit authentication method: " + System.getProperty("svnkit.http.methods"));
        System.setProperty("javax.net.ssl.trustStore", javaSSLTruststore);
        LOGGER.trace("Set javax.net.ssl.trustStore parameter to + " + System.getProperty("javax.net.ssl.trustStore"));
        System.setProperty("oracle.net.tns_admin", oracleNetTns_admin);
        LOGGER.trace("Set property oracle.net.tns_admin to " + System.getProperty("oracle.net.tns_admin"));
    }

    public boolean isAdmin() {
        boolean isAdmin = false;
        try {
            // A FesaException is only logged and then reported as not-admin, so callers cannot
            // tell a failed lookup from a real false.
            isAdmin = credentialProvider.isAdmin();
        } catch (FesaException e) {
            LOGGER.error(e.getMessage());
        }
        return isAdmin;
    }
    
}
