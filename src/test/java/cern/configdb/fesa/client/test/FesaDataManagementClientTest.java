/*
 * Checks that the client factory returns a client with a non-null data management service for both
 * the DEV_GSI and TEST_GSI environments.
 */
package cern.configdb.fesa.client.test;

import cern.configdb.fesa.FesaDataManagementService;
import cern.configdb.fesa.client.FesaDataManagementClient;
import cern.configdb.fesa.client.FesaDataManagementClient.DbEnvironment;

import org.junit.Test;

public class FesaDataManagementClientTest {

    @Test
    public void testClient() {
        FesaDataManagementClient client = FesaDataManagementClient.getInstance(DbEnvironment.DEV_GSI);
        // Spring's Assert.notNull throws IllegalArgumentException on null, which fails the test.
        org.springframework.util.Assert.notNull(client);
        FesaDataManagementService service = client.getDataManagementService();

        org.springframework.util.Assert.notNull(service);

        client = FesaDataManagementClient.getInstance(DbEnvironment.TEST_GSI);
        org.springframework.util.Assert.notNull(client);
        service = client.getDataManagementService();

        org.springframework.util.Assert.notNull(service);

    }

}
