/*
 * Tests how AbstractCredentialProvider decides whether a user is an admin from ADMINS_LIST. The
 * list is read from config/fesa3PluginConfig.properties under the resource base, and also from a
 * remote properties URL when one is set. The helper builds a provider with a fixed user and an
 * empty password, wiring in its own ResourceLocator and RemoteProperties.
 */
package cern.fesa.control.resource;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class CredentialsTest {

    private static AbstractCredentialProvider provider(String user, File base, String remoteUrl) {
        AbstractCredentialProvider provider = new AbstractCredentialProvider() {
            @Override
            public String getUserName() {
                return user;
            }

            @Override
            public String getPassword() {
                return "";
            }
        };
        ResourceLocator locator = new ResourceLocator();
        locator.setBaseResourcesLocation(base.getPath());
        provider.setResourceLocator(locator);
        RemoteProperties remote = new RemoteProperties();
        // With no URL the RemoteProperties stays unset, so only the local file can decide.
        if (remoteUrl != null) {
            remote.setPropertyUrl(remoteUrl);
        }
        provider.setRemoteProperties(remote);
        return provider;
    }

    @Test
    public void remoteAdminsListWinsOverTheLocalFile() throws Exception {
        File base = Files.createTempDirectory("fesa").toFile();
        new File(base, "config").mkdirs();
        Files.write(new File(base, "config/fesa3PluginConfig.properties").toPath(), "ADMINS_LIST=alice,bob".getBytes());
        File remote = new File(base, "remote.properties");
        Files.write(remote.toPath(), "ADMINS_LIST=carol".getBytes());

        // Locally only alice and bob are listed, so carol is not an admin.
        assertTrue(provider("bob", base, null).isAdmin());
        assertFalse(provider("carol", base, null).isAdmin());
        // With the remote file set, carol becomes an admin and bob stops being one: the remote
        // list replaces the local list rather than adding to it.
        assertTrue(provider("carol", base, remote.toURI().toString()).isAdmin());
        assertFalse(provider("bob", base, remote.toURI().toString()).isAdmin());
        // an unreachable remote file falls back on the local one
        assertTrue(provider("bob", base, new File(base, "none").toURI().toString()).isAdmin());
    }

    @Test
    public void missingLocalFileIsAnError() throws Exception {
        try {
            // An empty base without the configuration file throws, even though no remote URL is
            // set.
            provider("bob", Files.createTempDirectory("empty").toFile(), null).isAdmin();
            fail("the configuration file is missing");
        } catch (FesaException expected) {
            // expected
        }
    }
}
