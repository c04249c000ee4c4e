package cern.fesa.control.resource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for any remote properties.
 * 
 */
public class RemoteProperties {

	private static final Logger LOGGER = LoggerFactory.getLogger(RemoteProperties.class);

	private Properties properties;

	/**
	 * Creates default the constructor.
	 */
	public RemoteProperties() {

	}

	/**
	 * Loads the remote properties file from the given URL.
	 * 
	 * @param url
	 *            URL pointing to the property file.
	 */
	public void setPropertyUrl(String url) {
		InputStream propertiesStream = null;
		try {
			URL propertiesUrl = new URL(url);
			// Properties are replaced before opening the URL, so a failed load leaves a new empty
			// or partly filled set instead of the previous one.
			properties = new Properties();
			propertiesStream = propertiesUrl.openStream();
			properties.load(propertiesStream);
		} catch (IOException e) {
			// Load failures are only logged, so getProperty then returns null and callers fall
			// back to their own defaults.
			LOGGER.error("Could not load remote properties: {}", e.getMessage());
		} finally {
			if (propertiesStream != null) {
				try {
					propertiesStream.close();
				} catch (IOException e) {
					LOGGER.error("Error when closing property input stream : {}", e.getMessage());
				}
			}
		}
	}

	/**
	 * Retrieves the value of a property from remote file. If the property is not found, <code>null</code> is
	 * returned.
	 * 
	 * @param property
	 *            key name for the requested property.
	 * @return the value of the given property.
	 */
	public String getProperty(String property) {
		// Before any URL has been set, every lookup returns null.
		if (null != properties) {
			return properties.getProperty(property);
		} else {
			return null;
		}
	}

}
