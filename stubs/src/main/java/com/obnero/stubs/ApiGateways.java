/*
 * Answers API Gateway REST (v1) and v2 calls from JSON maps kept in memory and keyed by url path.
 * answer decodes the path segments and sends v2 and domainnames paths to their own methods. It
 * walks restapis paths by depth, from the API to the resource, method and integration, and takes
 * new ids from ControlPlanes.nextId.
 */
package com.obnero.stubs;

import static com.obnero.stubs.ControlPlanes.MAPPER;
import static com.obnero.stubs.ControlPlanes.json;
import static com.obnero.stubs.ControlPlanes.jsonError;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN: API Gateway (REST APIs, v1) and API Gateway v2 (WebSocket APIs) in memory, for {@link AwsStandIn}.
 * Each collection (APIs, resources, deployments, domain names, base path mappings, integrations, routes, stages)
 * is kept under its url path.
 */
class ApiGateways {

  private final Map<String, Map<String, ObjectNode>> collections = new HashMap<>();

  private Map<String, ObjectNode> collection(String path) {
    return collections.computeIfAbsent(path, key -> new LinkedHashMap<>());
  }

  private static ControlPlanes.Answer notFound(String what) {
    return jsonError(404, "NotFoundException", "Invalid " + what + " specified");
  }

  private static ControlPlanes.Answer list(String key, Map<String, ObjectNode> items) {
    ObjectNode result = MAPPER.createObjectNode();
    items.values().forEach(result.putArray(key)::add);
    return json(200, result);
  }

  ControlPlanes.Answer answer(ControlPlanes planes, String method, String rawPath, JsonNode request) {
    String[] p = rawPath.substring(1).split("/");
    for (int i = 0; i < p.length; i++) {
      p[i] = URLDecoder.decode(p[i], StandardCharsets.UTF_8);
    }
    String path = String.join("/", p);
    if (p[0].equals("v2")) {
      return v2(planes, method, p, path, request);
    }
    if (p[0].equals("domainnames")) {
      return domainNames(method, p, request);
    }
    // restapis[/{api}[/resources[/{resource}[/methods/{m}[/integration]]] | /deployments]]
    Map<String, ObjectNode> apis = collection("restapis");
    if (p.length == 1) {
      if (method.equals("GET")) {
        return list("item", apis);
      }
      String apiId = planes.nextId("api");
      ObjectNode api = MAPPER.createObjectNode().put("id", apiId).put("name", request.path("name").asText())
          .put("description", request.path("description").asText());
      api.set("endpointConfiguration", request.path("endpointConfiguration"));
      apis.put(apiId, api);
      String rootId = planes.nextId("root");
      collection("restapis/" + apiId + "/resources").put(rootId, MAPPER.createObjectNode().put("id", rootId).put("path", "/"));
      return json(201, api);
    }
    ObjectNode api = apis.get(p[1]);
    if (api == null) {
      return notFound("API identifier");
    }
    if (p.length == 2) {
      if (method.equals("PATCH")) {
        // Each patch value is written as a string under its path with op ignored, unlike API
        // Gateway, which applies replace, add and remove as given.
        for (JsonNode operation : request.path("patchOperations")) {
          api.put(operation.get("path").asText().substring(1), operation.path("value").asText());
        }
      }
      return json(200, api);
    }
    if (p[2].equals("deployments")) {
      Map<String, ObjectNode> deployments = collection(String.join("/", p[0], p[1], p[2]));
      if (method.equals("GET")) {
        return list("item", deployments);
      }
      String deploymentId = planes.nextId("dep");
      // API Gateway's CreateDeployment with a stageName also creates or updates that stage. This
      // stub only stores the stage name as the deployment's description.
      deployments.put(deploymentId, MAPPER.createObjectNode().put("id", deploymentId).put("description", request.path("stageName").asText()));
      return json(201, deployments.get(deploymentId));
    }
    Map<String, ObjectNode> resources = collection("restapis/" + p[1] + "/resources");
    if (p.length == 3) {
      // Every resource of the API comes back in one list here, without the paging that API
      // Gateway's GetResources uses.
      return list("item", resources);
    }
    ObjectNode resource = resources.get(p[3]);
    if (resource == null) {
      return notFound("Resource identifier");
    }
    if (p.length == 4) {
      if (method.equals("POST")) {
        String resourceId = planes.nextId("res");
        String parentPath = resource.get("path").asText();
        ObjectNode child = MAPPER.createObjectNode().put("id", resourceId).put("parentId", p[3])
            .put("pathPart", request.path("pathPart").asText())
            .put("path", (parentPath.equals("/") ? "" : parentPath) + "/" + request.path("pathPart").asText());
        resources.put(resourceId, child);
        return json(201, child);
      }
      return json(200, resource);
    }
    ObjectNode methods = resource.has("resourceMethods") ? (ObjectNode) resource.get("resourceMethods") : resource.putObject("resourceMethods");
    String httpMethod = p[5];
    if (p.length == 6) {
      if (method.equals("DELETE")) {
        if (methods.remove(httpMethod) == null) {
          return notFound("Method identifier");
        }
        return json(202, MAPPER.createObjectNode());
      }
      ObjectNode created = MAPPER.createObjectNode().put("httpMethod", httpMethod)
          .put("authorizationType", request.path("authorizationType").asText())
          .put("apiKeyRequired", request.path("apiKeyRequired").asBoolean());
      created.set("requestParameters", request.path("requestParameters"));
      methods.set(httpMethod, created);
      return json(201, created);
    }
    if (!methods.has(httpMethod)) {
      return notFound("Method identifier");
    }
    ObjectNode integration = ((ObjectNode) methods.get(httpMethod)).putObject("methodIntegration")
        .put("type", request.path("type").asText()).put("httpMethod", request.path("httpMethod").asText())
        .put("uri", request.path("uri").asText());
    return json(201, integration);
  }

  private ControlPlanes.Answer domainNames(String method, String[] p, JsonNode request) {
    Map<String, ObjectNode> domainNames = collection("domainnames");
    if (p.length == 1) {
      String name = request.path("domainName").asText();
      ObjectNode domainName = MAPPER.createObjectNode().put("domainName", name)
          .put("regionalCertificateArn", request.path("regionalCertificateArn").asText())
          .put("regionalDomainName", "d-" + Math.abs(name.hashCode()) + ".execute-api." + AwsStandIn.REGION + ".amazonaws.com");
      domainNames.put(name, domainName);
      domainName.set("endpointConfiguration", request.path("endpointConfiguration"));
      return json(201, domainName);
    }
    if (!domainNames.containsKey(p[1])) {
      return notFound("domain name identifier");
    }
    if (p.length == 2) {
      return json(200, domainNames.get(p[1]));
    }
    Map<String, ObjectNode> mappings = collection("domainnames/" + p[1] + "/basepathmappings");
    if (method.equals("GET")) {
      return list("item", mappings);
    }
    ObjectNode mapping = MAPPER.createObjectNode().put("basePath", request.path("basePath").asText())
        .put("restApiId", request.path("restApiId").asText()).put("stage", request.path("stage").asText());
    mappings.put(mapping.get("basePath").asText(), mapping);
    return json(201, mapping);
  }

  private static final Map<String, String> V2_IDS = Map.of("apis", "apiId", "integrations", "integrationId",
      "routes", "routeId", "stages", "stageName", "deployments", "deploymentId");

  // v2/apis[/{api}/(integrations|routes|stages|deployments)[/{id}]]
  private ControlPlanes.Answer v2(ControlPlanes planes, String method, String[] p, String path, JsonNode request) {
    Map<String, ObjectNode> apis = collection("v2/apis");
    if (p.length > 2 && !apis.containsKey(p[2])) {
      return notFound("API identifier");
    }
    String collectionPath = p.length <= 3 ? "v2/apis" : String.join("/", p[0], p[1], p[2], p[3]);
    String kind = p.length <= 3 ? "apis" : p[3];
    Map<String, ObjectNode> items = collection(collectionPath);
    String idField = V2_IDS.get(kind);
    if (p.length == 2 || p.length == 4) {
      if (method.equals("GET")) {
        return list("items", items);
      }
      ObjectNode created = ((ObjectNode) request).deepCopy();
      String id = idField.equals("stageName") ? request.path("stageName").asText() : planes.nextId(kind.substring(0, 3));
      created.put(idField, id);
      items.put(id, created);
      return json(201, created);
    }
    ObjectNode item = items.get(p[p.length - 1]);
    if (item == null) {
      return notFound(kind + " identifier");
    }
    if (method.equals("DELETE")) {
      items.remove(p[p.length - 1]);
      return json(204, null);
    }
    if (method.equals("PATCH")) {
      item.setAll((ObjectNode) request);
    }
    return json(200, item);
  }
}
