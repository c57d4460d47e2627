/*
 * Base for deploying a REST API in front of a Lambda function; subclasses implement
 * deployEndpoints with the helpers here. createOrUpdateApi must run first. It finds the API by the
 * project's artifact id, or creates a regional one, and stores it in amazonApi, whose id every
 * later helper reads. Resources are created only when their path is missing, existing methods can
 * be cleared before they are recreated, and createDeployment publishes to the deployment's stage.
 * Both clients are built lazily for the deployment's region with the session-aware credentials
 * provider.
 */
package com.obnero.aws.tools;

import com.amazonaws.services.apigateway.AmazonApiGateway;
import com.amazonaws.services.apigateway.AmazonApiGatewayClientBuilder;
import com.amazonaws.services.apigateway.model.CreateBasePathMappingRequest;
import com.amazonaws.services.apigateway.model.CreateDeploymentRequest;
import com.amazonaws.services.apigateway.model.CreateResourceRequest;
import com.amazonaws.services.apigateway.model.CreateRestApiRequest;
import com.amazonaws.services.apigateway.model.CreateRestApiResult;
import com.amazonaws.services.apigateway.model.DeleteMethodRequest;
import com.amazonaws.services.apigateway.model.EndpointConfiguration;
import com.amazonaws.services.apigateway.model.EndpointType;
import com.amazonaws.services.apigateway.model.GetBasePathMappingsRequest;
import com.amazonaws.services.apigateway.model.GetResourceRequest;
import com.amazonaws.services.apigateway.model.GetResourcesRequest;
import com.amazonaws.services.apigateway.model.GetRestApisRequest;
import com.amazonaws.services.apigateway.model.GetRestApisResult;
import com.amazonaws.services.apigateway.model.Op;
import com.amazonaws.services.apigateway.model.PatchOperation;
import com.amazonaws.services.apigateway.model.Resource;
import com.amazonaws.services.apigateway.model.RestApi;
import com.amazonaws.services.apigateway.model.UpdateRestApiRequest;
import com.amazonaws.services.apigatewayv2.AmazonApiGatewayV2;
import com.amazonaws.services.apigatewayv2.AmazonApiGatewayV2ClientBuilder;
import com.obnero.aws.StringUtils;
import com.obnero.aws.auth.ZSDefaultAWSCredentialsProviderChain;
import com.obnero.aws.deployer.Deployment;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Deploys a Lambda function behind the REST API of API Gateway that is named for the project
 */
public abstract class ApiGateway extends AWSTools {
    protected static final Logger log4jLog = Logger.getLogger(ApiGateway.class);

    protected final Deployment deployment;
    protected final String functionArn;
    protected final String roleArn;
    /**
     * Null until setAmazonApi finds the API or createOrUpdateApi creates it; the helpers below
     * dereference it without a check.
     */
    protected RestApi amazonApi;
    private AmazonApiGateway apiGatewayClient;
    private AmazonApiGatewayV2 amazonApiGatewayV2;

    public ApiGateway(Deployment deployment, String functionArn, String roleArn) {
        this.deployment = deployment;
        this.functionArn = functionArn;
        this.roleArn = roleArn;
    }

    public abstract void deployEndpoints();

    protected AmazonApiGateway getApiGatewayClient() {
        if (apiGatewayClient == null) {
            // Built once per instance for the deployment's region.
            apiGatewayClient = AmazonApiGatewayClientBuilder.standard().withCredentials(new ZSDefaultAWSCredentialsProviderChain())
                    .withRegion(deployment.getRegion()).build();
        }
        return apiGatewayClient;
    }

    protected AmazonApiGatewayV2 getAmazonApiGatewayV2() {
        if (amazonApiGatewayV2 == null) {
            amazonApiGatewayV2 = AmazonApiGatewayV2ClientBuilder.standard().withCredentials(new ZSDefaultAWSCredentialsProviderChain())
                    .withRegion(deployment.getRegion()).build();
        }
        return amazonApiGatewayV2;
    }

    protected String getApiName() {
        // The API is found by this name alone, so two projects with the same artifact id share one
        // API.
        return deployment.getProject().getArtifactId();
    }

    protected String getApiDescription() {
        // Artifact id svc with version 1.2 gives "svc 1.2".
        return String.format("%s %s", deployment.getProject().getArtifactId(), deployment.getProject().getVersion());
    }

    /**
     * Finds the API named for the project
     * @return true when it exists
     */
    protected boolean setAmazonApi() {
        String position = null;
        do {
            // Reads pages of up to 500 APIs. The first request has a null position, and each
            // returned position fetches the next page until none comes back.
            GetRestApisResult restApis = getApiGatewayClient().getRestApis(new GetRestApisRequest().withPosition(position).withLimit(500));
            for (RestApi restApi : restApis.getItems()) {
                // The first exact name match wins. API Gateway names need not be unique, so a
                // later API with the same name is never chosen.
                if (restApi.getName().equals(getApiName())) {
                    amazonApi = restApi;
                    return true;
                }
            }
            position = restApis.getPosition();
        } while (position != null);
        return false;
    }

    public void createOrUpdateApi() {
        if (setAmazonApi()) {
            // For an existing API only the description is replaced; its endpoint configuration is
            // left as it is.
            updateApi();
            return;
        }
        CreateRestApiResult created = getApiGatewayClient().createRestApi(new CreateRestApiRequest()
                .withName(getApiName())
                .withDescription(getApiDescription())
                .withEndpointConfiguration(new EndpointConfiguration().withTypes(EndpointType.REGIONAL)));
        // Copies the id, name and description from the create result into a RestApi, so later
        // helpers read amazonApi the same way as for an API that was found.
        amazonApi = new RestApi().withId(created.getId()).withName(created.getName()).withDescription(created.getDescription());
        log4jLog.info(String.format("The API %s was created with id %s", getApiName(), amazonApi.getId()));
    }

    protected void updateApi() {
        getApiGatewayClient().updateRestApi(new UpdateRestApiRequest()
                .withRestApiId(amazonApi.getId())
                .withPatchOperations(new PatchOperation().withOp(Op.Replace).withPath("/description").withValue(getApiDescription())));
    }

    protected Resource getResourceByPath(String path) {
        // Searches only the first page of up to 500 resources, matching the full path exactly,
        // such as /orders/{id}; returns null when nothing matches.
        return getApiGatewayClient().getResources(new GetResourcesRequest().withRestApiId(amazonApi.getId()).withLimit(500))
                .getItems().stream().filter(resource -> resource.getPath().equals(path)).findFirst().orElse(null);
    }

    /**
     * @return The id of the resource at the path, created under the parent when it does not exist
     */
    protected String createResource(String parentResourceId, String createdPath, String pathPart) {
        // Looks the resource up by its full path so that a repeated deploy reuses it; the parent
        // id is used only on creation. Example: the id of /orders as parent, createdPath
        // /orders/{id} and pathPart {id}.
        Resource existing = getResourceByPath(createdPath);
        if (existing != null) {
            return existing.getId();
        }
        return getApiGatewayClient().createResource(new CreateResourceRequest()
                .withRestApiId(amazonApi.getId()).withParentId(parentResourceId).withPathPart(pathPart)).getId();
    }

    protected void deleteExistingMethods(String resourceId) {
        Map<String, ?> methods = getApiGatewayClient().getResource(new GetResourceRequest()
                .withRestApiId(amazonApi.getId()).withResourceId(resourceId)).getResourceMethods();
        // A resource without methods answers null here.
        if (methods == null) {
            return;
        }
        // Each key is an HTTP method name such as GET or ANY, and each is deleted in turn.
        for (String httpMethod : methods.keySet()) {
            getApiGatewayClient().deleteMethod(new DeleteMethodRequest()
                    .withRestApiId(amazonApi.getId()).withResourceId(resourceId).withHttpMethod(httpMethod));
        }
    }

    protected void createDeployment() {
        // Publishes the API's current configuration to the deployment's stage, creating the stage
        // when it does not exist.
        getApiGatewayClient().createDeployment(new CreateDeploymentRequest()
                .withRestApiId(amazonApi.getId()).withStageName(deployment.getStage()));
    }

    /**
     * A custom domain is set up only with both its certificate and its name
     */
    protected boolean hasCustomDomain() {
        return !StringUtils.isNullOrEmpty(deployment.getCertificateArn()) && !StringUtils.isNullOrEmpty(deployment.getCustomDomainName());
    }

    /**
     * Maps the API's stage under the custom domain, at the API's name, once
     */
    protected void createBasePathMapping() {
        if (!hasCustomDomain()) {
            return;
        }
        // Reads only the first page of mappings for the domain; the API counts as mapped when a
        // base path equals its name.
        boolean mapped = getApiGatewayClient().getBasePathMappings(new GetBasePathMappingsRequest()
                .withDomainName(deployment.getCustomDomainName())).getItems().stream()
                .anyMatch(mapping -> getApiName().equals(mapping.getBasePath()));
        if (!mapped) {
            getApiGatewayClient().createBasePathMapping(new CreateBasePathMappingRequest()
                    .withDomainName(deployment.getCustomDomainName()).withBasePath(getApiName())
                    .withRestApiId(amazonApi.getId()).withStage(deployment.getStage()));
        }
    }
}
