/*
 * Builds or refreshes a WebSocket API that sends every connection event and message to one Lambda
 * function. deployWebSocketApi runs its steps in order. It finds or creates the API named "ws."
 * plus the REST API name, then updates or creates its AWS_PROXY integration. It recreates the
 * $connect, $disconnect and $default routes to point at that integration, makes sure the stage
 * exists and deploys to it. The API id and the "integrations/<id>" target pass from step to step.
 * Name, stage and route-key lookups ignore case, and the rule of at most one match is checked only
 * by assert statements.
 */
package com.obnero.aws.tools;

import com.amazonaws.services.apigatewayv2.model.Api;
import com.amazonaws.services.apigatewayv2.model.CreateApiRequest;
import com.amazonaws.services.apigatewayv2.model.CreateDeploymentRequest;
import com.amazonaws.services.apigatewayv2.model.CreateIntegrationRequest;
import com.amazonaws.services.apigatewayv2.model.CreateIntegrationResult;
import com.amazonaws.services.apigatewayv2.model.CreateRouteRequest;
import com.amazonaws.services.apigatewayv2.model.CreateRouteResult;
import com.amazonaws.services.apigatewayv2.model.CreateStageRequest;
import com.amazonaws.services.apigatewayv2.model.DeleteRouteRequest;
import com.amazonaws.services.apigatewayv2.model.GetApisRequest;
import com.amazonaws.services.apigatewayv2.model.GetIntegrationsRequest;
import com.amazonaws.services.apigatewayv2.model.GetIntegrationsResult;
import com.amazonaws.services.apigatewayv2.model.GetRoutesRequest;
import com.amazonaws.services.apigatewayv2.model.GetStagesRequest;
import com.amazonaws.services.apigatewayv2.model.Integration;
import com.amazonaws.services.apigatewayv2.model.IntegrationType;
import com.amazonaws.services.apigatewayv2.model.ProtocolType;
import com.amazonaws.services.apigatewayv2.model.Route;
import com.amazonaws.services.apigatewayv2.model.Stage;
import com.amazonaws.services.apigatewayv2.model.UpdateIntegrationRequest;
import com.obnero.aws.StringUtils;
import com.obnero.aws.deployer.Deployment;

import java.util.List;
import java.util.stream.Collectors;

public class WebSocketProxyApiGateway extends ProxyApiGateway{

    public WebSocketProxyApiGateway(Deployment deployment, String functionArn, String roleArn) {
        super(deployment, functionArn, roleArn);
    }

    /**
     * Returning the id of an API that already exists lets repeated deploys reuse the same API and
     * keep its endpoint.
     */
    public String createOrUpdateWebSocketApi() {

        String existingWebSocketApiId = getExistingWebSocketApi();

        if(!StringUtils.isNullOrEmpty(existingWebSocketApiId)) {
            //Quit early the web socket api already exists.
            log4jLog.info("The web socket api already exists. Skipping API creation. Existing Api Id: " + existingWebSocketApiId);
            return existingWebSocketApiId;
        }

        String newApiId = createWebSocketApi();
        log4jLog.info("A new Websocket API Gateway created: " + newApiId);
        return newApiId;
    }

    public void deployWebSocketApi() {

        String newApiId = createOrUpdateWebSocketApi();
        // Checked only when the JVM runs with assertions enabled.
        assert newApiId != null;

        String target = deleteAndCreateIntegrationTarget(newApiId);

        String connectRouteKey = "$connect";
        // Each route is deleted and recreated so it points at this run's target. With
        // $request.body.action as the selection expression and no other routes, every message
        // after connecting goes to $default.
        deleteAndCreateRoute(newApiId, target, connectRouteKey);

        String disconnectRouteKey = "$disconnect";
        deleteAndCreateRoute(newApiId, target, disconnectRouteKey);

        String defaultRouteKey = "$default";
        deleteAndCreateRoute(newApiId, target, defaultRouteKey);

        // The stage must exist before createNewDeployment names it.
        createStageIfDoesntExist(newApiId);

        createNewDeployment(newApiId);

    }

    private void createNewDeployment(String newApiId) {

        // Publishes the current routes and integration to the deployment's stage.
        getAmazonApiGatewayV2().createDeployment(new CreateDeploymentRequest()
            .withApiId(newApiId)
            .withStageName(deployment.getStage())
        );
    }

    private void createStageIfDoesntExist(String newApiId) {

        List<Stage> existingStage = getAmazonApiGatewayV2().getStages(new GetStagesRequest()
                .withApiId(newApiId))
                .getItems().stream().filter(stage -> stage.getStageName().equalsIgnoreCase(deployment.getStage()))
                .collect(Collectors.toList());

        // Stage names are matched without regard to case, so "Dev" counts as an existing "dev".
        assert existingStage.size() <= 1;

        if(existingStage.size() == 1) {
            //Stage already exists
            return;
        }

        getAmazonApiGatewayV2().createStage(new CreateStageRequest()
                .withStageName(deployment.getStage())
                .withApiId(newApiId)
        );
    }

    /**
     * An existing integration is updated in place to the current Lambda URI rather than deleted,
     * so its id, and any routes using it, stay valid.
     */
    private String deleteAndCreateIntegrationTarget(String newApiId) {
        GetIntegrationsResult getIntegrationsResult = getAmazonApiGatewayV2()
                .getIntegrations(new GetIntegrationsRequest()
                        .withApiId(newApiId)
                );

        assert getIntegrationsResult.getItems().size() <= 1;

        // Route targets take the form integrations/<id>; for example, id abc123 gives
        // integrations/abc123.
        String prefix = "integrations/";

        // Exactly one integration is updated. If there are none, or more than one while assertions
        // are off, a new one is created.
        if(getIntegrationsResult.getItems().size() == 1) {

            Integration integration = getIntegrationsResult.getItems().get(0);
            getAmazonApiGatewayV2().updateIntegration(new UpdateIntegrationRequest()
                    .withIntegrationId(integration.getIntegrationId())
                    .withApiId(newApiId)
                    .withIntegrationUri(getLambdaProxyUri())
            );
            return prefix+integration.getIntegrationId();
        } else {
            //Create Integration resource and return that perfect target id

            CreateIntegrationResult createIntegrationResult = getAmazonApiGatewayV2()
                    .createIntegration(new CreateIntegrationRequest()
                            .withApiId(newApiId)
                            .withIntegrationType(IntegrationType.AWS_PROXY)
                            .withIntegrationUri(getLambdaProxyUri())
                    );

            return prefix+createIntegrationResult.getIntegrationId();
        }
    }

    /**
     * Deleting before creating avoids a duplicate route key and repoints a route that targeted
     * something else; a key with no match is simply created.
     */
    private CreateRouteResult deleteAndCreateRoute(String newApiId, String target, String routeKey) {

        List<Route> existingRoutes = getAmazonApiGatewayV2().getRoutes(new GetRoutesRequest()
            .withApiId(newApiId)).getItems().stream().filter(route -> route.getRouteKey().equalsIgnoreCase(routeKey))
        .collect(Collectors.toList());

        assert existingRoutes.size() <= 1;

        if(existingRoutes.size() == 1) {
            String routeId = existingRoutes.get(0).getRouteId();
            getAmazonApiGatewayV2().deleteRoute(new DeleteRouteRequest()
                    .withApiId(newApiId)
                    .withRouteId(routeId)
            );
        }



        CreateRouteResult createRouteResult = getAmazonApiGatewayV2().createRoute(new CreateRouteRequest()
                .withApiId(newApiId)
                .withRouteKey(routeKey)
                .withTarget(target));

        return createRouteResult;
    }


    private String getExistingWebSocketApi() {

        // Only APIs named "ws." plus getApiName(), compared ignoring case, are matched, so a REST
        // API with the plain name is never picked up.
        List<Api> currentWebSocketApis = getAmazonApiGatewayV2().getApis(new GetApisRequest()
        ).getItems().stream().filter(api -> api.getName().equalsIgnoreCase("ws." + getApiName()))
                .collect(Collectors.toList());

        assert currentWebSocketApis.size() <= 1;

        if(currentWebSocketApis.size() == 1) {
            Api webSocketApi = currentWebSocketApis.get(0);
            log4jLog.info("Web socket API Gateway already exists. Skipping API Gateway creation. API Id: " + webSocketApi.getApiId());
            log4jLog.info("Web socket API Name : " + webSocketApi.getName());
            return webSocketApi.getApiId();
        }

        // null makes createOrUpdateWebSocketApi create a new API. More than one match also ends
        // here when assertions are off.
        return null;
    }

    private String createWebSocketApi() {

        // The "ws." name must match what getExistingWebSocketApi searches for, or each deploy
        // would add another API. The selection expression reads the action field of each JSON
        // message.
        String apiId = getAmazonApiGatewayV2().createApi(new CreateApiRequest()
                .withProtocolType(ProtocolType.WEBSOCKET)
                .withName("ws."+getApiName())
                .withDescription(getApiDescription())
                .withRouteSelectionExpression("$request.body.action")
        ).getApiId();

        return apiId;
    }

}
