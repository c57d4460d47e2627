/*
 * Sets up an existing REST API as a catch-all proxy in front of one Lambda function.
 * deployEndpoints requires the API to exist. It then adds a {proxy+} resource under the root with
 * an ANY method, attaches an AWS_PROXY integration to it, and deploys. deployLambdaIntegration
 * looks the resource up by proxyPath, so deployProxyResource must first create it under that same
 * path.
 */
package com.obnero.aws.tools;

import com.amazonaws.services.apigateway.model.PutIntegrationRequest;
import com.amazonaws.services.apigateway.model.PutIntegrationResult;
import com.amazonaws.services.apigateway.model.PutMethodRequest;
import com.amazonaws.services.apigateway.model.PutMethodResult;
import com.amazonaws.services.apigateway.model.Resource;
import com.obnero.aws.deployer.Deployment;

import java.util.HashMap;
import java.util.Map;

public class ProxyApiGateway extends ApiGateway {

    private final static String proxyPath = "/{proxy+}";

    public ProxyApiGateway(Deployment deployment, String functionArn, String roleArn) {
        super(deployment, functionArn, roleArn);
    }


    /**
     * Order matters: the method must exist on the proxy resource before an integration can be put
     * on it, and the deployment comes after both so it includes them.
     */
    @Override
    public void deployEndpoints() {
        if(log != null)
            log.info("API Gateway deployment is being initialized.");
        setUpAmazonApi();

        updateApi();

        deployProxyResource();

        deployLambdaIntegration();

        createDeployment();
        createBasePathMapping();
    }

    private void setUpAmazonApi() {
        // A false result means no matching API was found; this class never creates the API.
        if(!setAmazonApi()) {
            throw new RuntimeException(String.format("The API %s doesn't exist", getApiName()));
        }
    }

    protected void deployProxyResource() {

        Resource rootResource = getResourceByPath("/");

        String parentResource = rootResource.getId();
        String path ="{proxy+}";
        String createdPath = "/"+path;

        String createdResourceId = createResource(parentResource, createdPath, path);

        // Existing methods on the resource are cleared first so that the ANY method below is put
        // fresh on every redeploy.
        deleteExistingMethods(createdResourceId);

        Map<String, Boolean> requestParameters = new HashMap<>();
        // Marks the greedy proxy path parameter as required on the method request.
        requestParameters.put("method.request.path.proxy",true);

        PutMethodResult method = getApiGatewayClient().putMethod(new PutMethodRequest()

                .withRestApiId(amazonApi.getId())
                .withHttpMethod("ANY")
                .withApiKeyRequired(false)
                .withAuthorizationType("NONE")
                .withRequestParameters(requestParameters)
                .withResourceId(createdResourceId));
    }

    protected void deployLambdaIntegration() {

        Resource proxyResource = getResourceByPath(proxyPath);

        String lambdaProxyUri = getLambdaProxyUri();

        // API Gateway always invokes Lambda with POST, so the integration method is POST while the
        // public method is ANY.
        PutIntegrationResult integration = getApiGatewayClient().putIntegration(new PutIntegrationRequest()
                .withRestApiId(amazonApi.getId())
                .withResourceId(proxyResource.getId())
                .withType("AWS_PROXY")
                .withHttpMethod("ANY")
                .withUri(lambdaProxyUri)
                .withIntegrationHttpMethod("POST"));
    }

    protected String getLambdaProxyUri() {
        // Fills the deployment's region and functionArn into the two slots of the Lambda
        // invocation path.
        return String.format("arn:aws:apigateway:%s:lambda:path/2015-03-31/functions/%s/invocations",
                deployment.getRegion(), functionArn);
    }
}
