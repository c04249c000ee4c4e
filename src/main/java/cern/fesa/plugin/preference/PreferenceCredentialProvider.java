package cern.fesa.plugin.preference;

import cern.fesa.control.resource.AbstractCredentialProvider;
import cern.fesa.plugin.core.Activator;

import org.eclipse.core.runtime.Platform;

/**
 * The credential provider of the plug-in: the user name and password are the repository
 * preferences of the plug-in, empty when the plug-in does not run.
 */
public class PreferenceCredentialProvider extends AbstractCredentialProvider {

    public static final String USER_NAME_PREFERENCE = "REPOSITORY_USER";

    public static final String PASSWORD_PREFERENCE = "REPOSITORY_PASSWORD";

    @Override
    public String getUserName() {
        return getPreference(USER_NAME_PREFERENCE);
    }

    @Override
    public String getPassword() {
        return getPreference(PASSWORD_PREFERENCE);
    }

    private static String getPreference(String key) {
        // Without a running platform no preferences are read and both credentials are empty.
        if (!Platform.isRunning()) {
            return "";
        }
        // Null contexts use the default scope order; an unset key gives the empty string.
        return Platform.getPreferencesService().getString(Activator.PLUGIN_ID, key, "", null);
    }
}
