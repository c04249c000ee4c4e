/*
 * Decides whether the current user is an administrator by checking the user name against a
 * comma-separated ADMINS_LIST value, while subclasses supply the user name and password. The list
 * comes first from the injected remote properties. Only when that gives no value is it read from a
 * local configuration file found through the injected resource locator. Both setters must run
 * before isAdmin, which uses remoteProperties on every call and resourceLocator on the fallback
 * path.
 */
package cern.fesa.control.resource;

import cern.fesa.model.exception.FesaException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract implementation of a credential provider
 */
public abstract class AbstractCredentialProvider implements CredentialProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractCredentialProvider.class);

    private static final String PROPERTIES_FILE = "fesa3PluginConfig.properties";
    private static final String ADMINS_PROPERTY = "ADMINS_LIST";
    private ResourceLocator resourceLocator;
    private RemoteProperties remoteProperties;

    /**
     * Injects a resourceLocator to the credential provider, the resource locator allows to get configuration resources
     * 
     * @param resourceLocator
     */
    public void setResourceLocator(ResourceLocator resourceLocator) {
        this.resourceLocator = resourceLocator;
    }

    /**
     * Injects a remote properties object to the credential provider
     * @param remoteProperties
     */
    public void setRemoteProperties(RemoteProperties remoteProperties) {
        this.remoteProperties = remoteProperties;
    }

    /*
     * (non-Javadoc)
     *
     * @see cern.fesa.control.resource.CredentialProvider#isAdmin()
     */
    @Override
    public boolean isAdmin() throws FesaException {
        String admins = remoteProperties.getProperty(ADMINS_PROPERTY);
        // Null covers both a missing key and remote properties that never loaded, so either case
        // falls back to the local file.
        if (admins == null) {
            try (InputStream propertiesStream = new FileInputStream(resourceLocator.getConfigurationResource(PROPERTIES_FILE))) {
                Properties properties = new Properties();
                properties.load(propertiesStream);
                admins = properties.getProperty(ADMINS_PROPERTY);
            } catch (IOException e) {
                LOGGER.error("Could not read property file {}", PROPERTIES_FILE);
                // A missing or unreadable local file is reported as an error rather than as a
                // non-admin answer.
                throw new FesaException("Could not read property file " + PROPERTIES_FILE, e);
            }
        }
        if(admins != null){
            // The split keeps whitespace and matching is exact, so a list "a, b" yields entries
            // "a" and " b", and user "b" is not found.
            return Arrays.asList(admins.split(",")).contains(getUserName());
        }
        else{
            // With no list in either source, no user is treated as an administrator.
            return false;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see cern.fesa.control.resource.CredentialProvider#getUserName()
     */
    @Override
    public abstract String getUserName() throws FesaException;

    /*
     * (non-Javadoc)
     *
     * @see cern.fesa.control.resource.CredentialProvider#getPassword()
     */
    @Override
    public abstract String getPassword() throws FesaException;
}
