package com.obnero.aws.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.apigateway.AmazonApiGateway;
import com.amazonaws.services.apigateway.AmazonApiGatewayClientBuilder;
import com.amazonaws.services.apigateway.model.GetBasePathMappingsRequest;
import com.amazonaws.services.apigateway.model.GetDeploymentsRequest;
import com.amazonaws.services.apigateway.model.GetDomainNameRequest;
import com.amazonaws.services.apigateway.model.GetResourcesRequest;
import com.amazonaws.services.apigateway.model.GetRestApisRequest;
import com.amazonaws.services.apigateway.model.NotFoundException;
import com.amazonaws.services.apigateway.model.Resource;
import com.amazonaws.services.apigateway.model.RestApi;
import com.amazonaws.services.apigatewayv2.AmazonApiGatewayV2;
import com.amazonaws.services.apigatewayv2.AmazonApiGatewayV2ClientBuilder;
import com.amazonaws.services.apigatewayv2.model.Api;
import com.amazonaws.services.apigatewayv2.model.GetApisRequest;
import com.amazonaws.services.apigatewayv2.model.GetDeploymentsResult;
import com.amazonaws.services.apigatewayv2.model.GetIntegrationsRequest;
import com.amazonaws.services.apigatewayv2.model.GetRoutesRequest;
import com.amazonaws.services.apigatewayv2.model.GetStagesRequest;
import com.amazonaws.services.apigatewayv2.model.Route;
import com.obnero.aws.deployer.DataLakeDeployment;
import com.obnero.aws.deployer.DefaultProject;
import com.obnero.stubs.AwsStandIn;

import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Deploying a Lambda function behind API Gateway, against the AWS stand-in, read back through the SDK
 */
class ApiGatewayDeploymentTest {

    /**
     * The Lambda target; the integration URI must embed it unchanged.
     */
    private static final String FUNCTION = "arn:aws:lambda:us-east-1:123456789012:function:app";
    private static AwsStandIn standIn;
    private static AmazonApiGateway apiGateway;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = AwsStandIn.start();
        apiGateway = AmazonApiGatewayClientBuilder.defaultClient();
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.stop();
    }

    /**
     * The artifact id becomes the API name and, with version 1.0, its description, e.g. orders
     * gives orders 1.0. The stage is always qa. Certificate and domain may be null to take the
     * branch without a custom domain.
     */
    private static DataLakeDeployment deployment(String name, String certificateArn, String domain) {
        DataLakeDeployment deployment = new DataLakeDeployment(new DefaultProject() {
            @Override
            public String getArtifactId() {
                return name;
            }

            @Override
            public String getVersion() {
                return "1.0";
            }
        }, new Properties(), "us-east-1");
        deployment.setStage("qa");
        deployment.setCertificateArn(certificateArn);
        deployment.setCustomDomainName(domain);
        return deployment;
    }

    private static List<RestApi> apisNamed(String name) {
        return apiGateway.getRestApis(new GetRestApisRequest()).getItems().stream()
                .filter(api -> api.getName().equals(name)).collect(Collectors.toList());
    }

    @Test
    void setupApiCreatesOrUpdatesTheApiAndTheCustomDomainOnce() {
        new ProxyApiGatewayCreator(deployment("orders", "arn:aws:acm:us-east-1:1:certificate/c1", "orders.example")).setupApi();
        // The second run must find the first API instead of creating another.
        new ProxyApiGatewayCreator(deployment("orders", "arn:aws:acm:us-east-1:1:certificate/c1", "orders.example")).setupApi();
        assertEquals(1, apisNamed("orders").size());
        assertEquals("orders 1.0", apisNamed("orders").get(0).getDescription());
        // The certificate is attached as the custom domain's regional certificate.
        assertEquals("arn:aws:acm:us-east-1:1:certificate/c1",
                apiGateway.getDomainName(new GetDomainNameRequest().withDomainName("orders.example")).getRegionalCertificateArn());

        // Without a certificate the API is still made but the domain is not, so looking the domain
        // up throws NotFoundException.
        new ProxyApiGatewayCreator(deployment("billing", null, "billing.example")).setupApi();
        assertEquals(1, apisNamed("billing").size());
        assertThrows(NotFoundException.class, () -> apiGateway.getDomainName(new GetDomainNameRequest().withDomainName("billing.example")));
    }

    @Test
    void deployEndpointsMakesTheProxyResourceIntegrationDeploymentAndMapping() {
        DataLakeDeployment deployment = deployment("catalog", "arn:aws:acm:us-east-1:1:certificate/c2", "catalog.example");
        // ProxyApiGateway needs the API that setupApi makes, so deploying before it throws.
        assertThrows(RuntimeException.class, () -> new ProxyApiGateway(deployment, FUNCTION, null).deployEndpoints(), "no API yet");
        new ProxyApiGatewayCreator(deployment).setupApi();
        new ProxyApiGateway(deployment, FUNCTION, null).deployEndpoints();
        // Deploying twice keeps one proxy resource but adds a deployment each time, hence the
        // count of two below.
        new ProxyApiGateway(deployment, FUNCTION, null).deployEndpoints();

        String apiId = apisNamed("catalog").get(0).getId();
        List<Resource> proxies = apiGateway.getResources(new GetResourcesRequest().withRestApiId(apiId)).getItems().stream()
                .filter(resource -> resource.getPath().equals("/{proxy+}")).collect(Collectors.toList());
        assertEquals(1, proxies.size());
        // A single ANY method takes every HTTP method.
        assertEquals(List.of("ANY"), List.copyOf(proxies.get(0).getResourceMethods().keySet()));
        String uri = proxies.get(0).getResourceMethods().get("ANY").getMethodIntegration().getUri();
        // The region's Lambda invocation URI wrapping FUNCTION.
        assertEquals("arn:aws:apigateway:us-east-1:lambda:path/2015-03-31/functions/" + FUNCTION + "/invocations", uri);
        assertEquals(2, apiGateway.getDeployments(new GetDeploymentsRequest().withRestApiId(apiId)).getItems().size());
        // The custom domain's base path maps to the qa stage.
        assertEquals("qa", apiGateway.getBasePathMappings(new GetBasePathMappingsRequest().withDomainName("catalog.example"))
                .getItems().get(0).getStage());

        // Without a certificate, deployEndpoints neither makes the domain nor maps it.
        DataLakeDeployment noCertificate = deployment("search", null, "search.example");
        new ProxyApiGatewayCreator(noCertificate).setupApi();
        new ProxyApiGateway(noCertificate, FUNCTION, null).deployEndpoints();
        assertThrows(NotFoundException.class, () -> apiGateway.getBasePathMappings(new GetBasePathMappingsRequest().withDomainName("search.example")),
                "no certificate: neither the domain nor a mapping");
    }

    @Test
    void deployWebSocketApiReusesTheApiAndReplacesItsRoutes() {
        DataLakeDeployment deployment = deployment("chat", null, null);
        // The first run targets a different function. The second must therefore reuse the ws.chat
        // API and replace its integration, leaving one that points at FUNCTION.
        new WebSocketProxyApiGateway(deployment, "arn:old", null).deployWebSocketApi();
        new WebSocketProxyApiGateway(deployment, FUNCTION, null).deployWebSocketApi();

        AmazonApiGatewayV2 v2 = AmazonApiGatewayV2ClientBuilder.defaultClient();
        List<Api> apis = v2.getApis(new GetApisRequest()).getItems().stream()
                .filter(api -> api.getName().equals("ws.chat")).collect(Collectors.toList());
        assertEquals(1, apis.size());
        String apiId = apis.get(0).getApiId();
        assertEquals(1, v2.getIntegrations(new GetIntegrationsRequest().withApiId(apiId)).getItems().size());
        String integrationId = v2.getIntegrations(new GetIntegrationsRequest().withApiId(apiId)).getItems().get(0).getIntegrationId();
        assertTrue(v2.getIntegrations(new GetIntegrationsRequest().withApiId(apiId)).getItems().get(0).getIntegrationUri().contains(FUNCTION));
        List<Route> routes = v2.getRoutes(new GetRoutesRequest().withApiId(apiId)).getItems();
        // The three routes come back in this order, and all target the single integration.
        assertEquals(List.of("$connect", "$disconnect", "$default"), routes.stream().map(Route::getRouteKey).collect(Collectors.toList()));
        assertTrue(routes.stream().allMatch(route -> route.getTarget().equals("integrations/" + integrationId)));
        assertEquals(1, v2.getStages(new GetStagesRequest().withApiId(apiId)).getItems().size());
        GetDeploymentsResult deployments = v2.getDeployments(new com.amazonaws.services.apigatewayv2.model.GetDeploymentsRequest().withApiId(apiId));
        // One stage is kept, but each run adds a deployment.
        assertEquals(2, deployments.getItems().size());
    }
}
