package com.obnero.aws.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.servicecatalog.AWSServiceCatalog;
import com.amazonaws.services.servicecatalog.AWSServiceCatalogClientBuilder;
import com.amazonaws.services.servicecatalog.model.ProvisionProductRequest;
import com.amazonaws.services.servicecatalog.model.SearchProvisionedProductsRequest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obnero.aws.deployer.DataLakeDeployment;
import com.obnero.stubs.AwsStandIn;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Provisioning the EMR prerequisites through Service Catalog and OptiCloud, against the AWS stand-in
 */
class DataLakeCloudformationTest {

    private static final String ROLE = "arn:aws:iam::111111111111:role/deployer";
    private static AwsStandIn standIn;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = AwsStandIn.start();
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.stop();
    }

    private static DataLakeDeployment deployment(String tenantCode, String productVersion) {
        return new DataLakeDeployment("saas-alias", "tenant-alias", "app1", "localenv", "oc-dev", "proj", "222222222222",
                "111111111111", "arn:saas", "arn:tenant", tenantCode, "us-east-1", standIn.getBaseUrl(), "api-key", "qa",
                "policy", productVersion, null, null, null, null, null, null, null);
    }

    @Test
    void searchFindsTheProductAndNamesTheProvisionedProduct() throws Exception {
        DataLakeCloudformation saas = new DataLakeCloudformation(deployment("t1", "1.0.0"));
        String saasProduct = saas.searchProductViaServiceCatalog(true, ROLE).getProductId();
        // The name joins the prefix, app code, tenant code and oc-dev. Saas with app1 and t1 gives
        // emr-prerequisites-saas-app1-t1-oc-dev, and the tenant flavor swaps saas for tenant.
        assertEquals("emr-prerequisites-saas-app1-t1-oc-dev", saas.provisionedProductName);
        // The last key used belongs to ROLE, so the search ran inside the assumed-role session.
        assertEquals(ROLE, standIn.getRoleOfAccessKeyId(standIn.getLastAccessKeyId()), "inside the assumed-role session");

        DataLakeCloudformation tenant = new DataLakeCloudformation(deployment("t1", "1.0.0"));
        String tenantProduct = tenant.searchProductViaServiceCatalog(false, ROLE).getProductId();
        assertEquals("emr-prerequisites-tenant-app1-t1-oc-dev", tenant.provisionedProductName);
        DataLakeCloudformation launchRole = new DataLakeCloudformation(deployment("t1", "1.0.0"));
        String launchRoleProduct = launchRole.searchProductForEmarLaunchRoleViaServiceCatalog(ROLE).getProductId();
        assertEquals("emr-launch-role-app1-t1-oc-dev", launchRole.provisionedProductName);
        // The saas, tenant and launch-role searches each find a different product.
        assertEquals(3, java.util.Set.of(saasProduct, tenantProduct, launchRoleProduct).size());
    }

    @Test
    void describeFindsTheVersionAndTheParametersOfEachAccount() throws Exception {
        DataLakeCloudformation saas = new DataLakeCloudformation(deployment("t2", "1.0.0"));
        DataLakeCloudformation.DataLakeServiceCatalogSearchProductOutput search = saas.searchProductViaServiceCatalog(true, ROLE);
        Map<String, String> saasParameters = saas.describeProductViaServiceCatalog(search, true, "arn:writer", ROLE).getProvisioningParams();
        // The saas parameters in full: the writer role comes from the argument and the account
        // alias from the first constructor argument.
        assertEquals(Map.of("appCode", "app1", "environment", "dev", "projectCode", "proj", "tenantCode", "t2",
                "saasWriterRole", "arn:writer", "tenantAccountId", "222222222222", "accountAlias", "saas-alias"), saasParameters);

        DataLakeCloudformation tenant = new DataLakeCloudformation(deployment("t2", "1.0.0"));
        Map<String, String> tenantParameters = tenant.describeProductViaServiceCatalog(tenant.searchProductViaServiceCatalog(false, ROLE),
                false, null, ROLE).getProvisioningParams();
        // The tenant flavor takes the tenant alias and the saas account id instead.
        assertEquals("tenant-alias", tenantParameters.get("accountAlias"));
        assertEquals("111111111111", tenantParameters.get("saasAccountId"));

        DataLakeCloudformation launchRole = new DataLakeCloudformation(deployment("t2", "1.0.0"));
        assertEquals("111111111111", launchRole.describeProductViaServiceCatalog(
                launchRole.searchProductForEmarLaunchRoleViaServiceCatalog(ROLE), true, null, ROLE).getProvisioningParams().get("saasAccountId"));

        DataLakeCloudformation unknownVersion = new DataLakeCloudformation(deployment("t2", "7.7.7"));
        DataLakeCloudformation.DataLakeServiceCatalogSearchProductOutput found = unknownVersion.searchProductViaServiceCatalog(true, ROLE);
        // Version 7.7.7 has no match, so describe throws though search succeeded; an unknown
        // product id throws as well.
        assertThrows(RuntimeException.class, () -> unknownVersion.describeProductViaServiceCatalog(found, true, null, ROLE));
        found.setProductId("prod-unknown");
        assertThrows(RuntimeException.class, () -> unknownVersion.describeProductViaServiceCatalog(found, true, null, ROLE));
    }

    @Test
    void createOrUpdateProvisionsThenUpdatesAndReturnsTheOptiCloudOutput() throws Exception {
        DataLakeCloudformation first = new DataLakeCloudformation(deployment("t3", "1.0.0"));
        DataLakeCloudformation.DataLakeServiceCatalogDescribeProductOutput described = first.describeProductViaServiceCatalog(
                first.searchProductViaServiceCatalog(true, ROLE), true, null, ROLE);
        AWSServiceCatalog catalog = AWSServiceCatalogClientBuilder.defaultClient();
        // Twenty other provisioned products push the one to update past the first page of results,
        // so the update must look beyond that page to find it.
        for (int i = 0; i < 20; i++) {
            catalog.provisionProduct(new ProvisionProductRequest().withProductId(described.getProductId())
                    .withProvisioningArtifactId(described.getProvisioningArtifactId()).withProvisionedProductName("other-" + i));
        }
        JsonNode created = new ObjectMapper().readTree(first.createOrUpdateServiceCatlogProduct(described, ROLE));
        assertEquals("111111111111", created.get("accountId").asText());
        assertEquals("t3", created.at("/parameters/tenantCode").asText());
        // No updateCounter means the first call provisioned rather than updated.
        assertTrue(created.at("/parameters/updateCounter").isMissingNode(), "provisioned, not updated");

        JsonNode updated = new ObjectMapper().readTree(first.createOrUpdateServiceCatlogProduct(described, ROLE));
        // The second call updates the same provisioned product, adding updateCounter, and leaves
        // only one product under the name.
        assertEquals(created.get("provisionedProductId"), updated.get("provisionedProductId"));
        assertNotNull(updated.at("/parameters/updateCounter").textValue(), "updated, though past the first page of provisioned products");
        long named = catalog.searchProvisionedProducts(new SearchProvisionedProductsRequest().withPageSize(100))
                .getProvisionedProducts().stream().filter(p -> p.getName().equals("emr-prerequisites-saas-app1-t3-oc-dev")).count();
        assertEquals(1, named);

        DataLakeCloudformation failing = new DataLakeCloudformation(deployment("t4", "0.9.0-failing"));
        DataLakeCloudformation.DataLakeServiceCatalogDescribeProductOutput failingProduct = failing.describeProductViaServiceCatalog(
                failing.searchProductViaServiceCatalog(true, ROLE), true, null, ROLE);
        // With version 0.9.0-failing, create throws instead of returning output.
        assertThrows(RuntimeException.class, () -> failing.createOrUpdateServiceCatlogProduct(failingProduct, ROLE));

        DataLakeDeployment unreachableStatus = deployment("t5", "1.0.0");
        // Port 0 binds a free port, and closing the socket at the end of the block leaves nothing
        // listening there, so connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            unreachableStatus.setBaseUrlOpticloudStatusCheck("http://127.0.0.1:" + closed.getLocalPort());
        }
        DataLakeCloudformation unreachable = new DataLakeCloudformation(unreachableStatus);
        DataLakeCloudformation.DataLakeServiceCatalogDescribeProductOutput unreachableProduct = unreachable.describeProductViaServiceCatalog(
                unreachable.searchProductViaServiceCatalog(true, ROLE), true, null, ROLE);
        // The call must fail within 30 seconds rather than keep waiting on the unreachable
        // endpoint.
        assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> assertThrows(RuntimeException.class, () -> unreachable.createOrUpdateServiceCatlogProduct(unreachableProduct, ROLE)));
    }
}
