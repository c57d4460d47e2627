/*
 * Answers Service Catalog calls from in-memory maps and, unlike Service Catalog, which provisions
 * asynchronously, settles a provisioned product as AVAILABLE or ERROR before ProvisionProduct or
 * UpdateProvisionedProduct returns.
 */
package com.obnero.stubs;

import static com.obnero.stubs.ControlPlanes.MAPPER;
import static com.obnero.stubs.ControlPlanes.json;
import static com.obnero.stubs.ControlPlanes.jsonError;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN: Service Catalog (products and their provisioning artifacts from service-catalog-products.json, provisioned
 * products in memory) and the OptiCloud status service, which reports on the provisioned products, for {@link AwsStandIn}.
 * An artifact marked "fails" provisions to ERROR, and OptiCloud reports it FAILED.
 */
class ServiceCatalog {

  private final Map<String, ObjectNode> products = new LinkedHashMap<>();
  private final Map<String, ObjectNode> provisioned = new LinkedHashMap<>();

  ServiceCatalog(ControlPlanes planes) {
    for (JsonNode product : ControlPlanes.readResource("/service-catalog-products.json")) {
      String productId = planes.nextId("prod-");
      ObjectNode stored = MAPPER.createObjectNode().put("Id", planes.nextId("prodview-")).put("ProductId", productId)
          .put("Name", product.get("name").asText());
      ArrayNode artifacts = stored.putArray("artifacts");
      for (JsonNode artifact : product.get("artifacts")) {
        artifacts.addObject().put("Id", planes.nextId("pa-")).put("Name", artifact.get("name").asText())
            .put("fails", artifact.path("fails").asBoolean());
      }
      products.put(productId, stored);
    }
  }

  private static ObjectNode summary(ObjectNode product) {
    return product.deepCopy().without("artifacts");
  }

  ControlPlanes.Answer answer(ControlPlanes planes, String operation, JsonNode request) {
    ObjectNode result = MAPPER.createObjectNode();
    switch (operation) {
      // Returns every product in one answer, ignoring any filters or page size, whereas Service
      // Catalog's SearchProducts filters and pages.
      case "SearchProducts":
        ArrayNode summaries = result.putArray("ProductViewSummaries");
        products.values().forEach(product -> summaries.add(summary(product)));
        return json(200, result);
      case "DescribeProduct":
        ObjectNode product = products.get(request.path("Id").asText());
        if (product == null) {
          return jsonError(400, "ResourceNotFoundException", "Product " + request.path("Id").asText() + " not found");
        }
        result.set("ProductViewSummary", summary(product));
        ArrayNode artifacts = result.putArray("ProvisioningArtifacts");
        product.get("artifacts").forEach(artifact -> artifacts.add(((ObjectNode) artifact).deepCopy().without("fails")));
        return json(200, result);
      case "SearchProvisionedProducts":
        // pages of PageSize (20 unless given), the page token being the index of the page's first product
        int pageSize = request.path("PageSize").asInt(0) > 0 ? request.path("PageSize").asInt() : 20;
        int first = request.path("PageToken").asInt(0);
        ArrayNode provisionedProducts = result.putArray("ProvisionedProducts");
        provisioned.values().stream().skip(first).limit(pageSize).forEach(provisionedProducts::add);
        if (first + pageSize < provisioned.size()) {
          result.put("NextPageToken", String.valueOf(first + pageSize));
        }
        return json(200, result.put("TotalResultsCount", provisioned.size()));
      case "ProvisionProduct":
      case "UpdateProvisionedProduct":
        return provision(planes, operation, request, result);
      case "DescribeProvisionedProduct":
        ObjectNode detail = provisioned.get(request.path("Id").asText());
        if (detail == null) {
          return jsonError(400, "ResourceNotFoundException", "Provisioned product " + request.path("Id").asText() + " not found");
        }
        result.set("ProvisionedProductDetail", detail);
        return json(200, result);
      default:
        return jsonError(400, "InvalidParametersException", operation + " is not served by the stand-in");
    }
  }

  private ControlPlanes.Answer provision(ControlPlanes planes, String operation, JsonNode request, ObjectNode result) {
    String name = request.path("ProvisionedProductName").asText();
    ObjectNode existing = provisioned.values().stream().filter(p -> p.get("Name").asText().equals(name)).findFirst().orElse(null);
    if (operation.equals("ProvisionProduct") && existing != null) {
      return jsonError(400, "DuplicateResourceException", "A provisioned product named " + name + " exists");
    }
    if (operation.equals("UpdateProvisionedProduct") && existing == null) {
      return jsonError(400, "ResourceNotFoundException", "No provisioned product named " + name);
    }
    ObjectNode product = products.get(request.path("ProductId").asText());
    JsonNode artifact = null;
    for (JsonNode candidate : product == null ? MAPPER.createArrayNode() : product.get("artifacts")) {
      if (candidate.get("Id").asText().equals(request.path("ProvisioningArtifactId").asText())) {
        artifact = candidate;
      }
    }
    if (artifact == null) {
      return jsonError(400, "InvalidParametersException", "Unknown product or provisioning artifact");
    }
    ObjectNode stored = existing != null ? existing : MAPPER.createObjectNode().put("Id", planes.nextId("pp-")).put("Name", name);
    // Type holds the product's name here, whereas Service Catalog reports a kind of provisioned
    // product such as CFN_STACK.
    stored.put("ProductId", product.get("ProductId").asText()).put("ProvisioningArtifactId", artifact.get("Id").asText())
        .put("Type", product.get("Name").asText())
        .put("Status", artifact.get("fails").asBoolean() ? "ERROR" : "AVAILABLE");
    ObjectNode parameters = stored.putObject("Parameters");
    // On update the parameters are replaced by the request's alone, whereas Service Catalog keeps
    // a previous value when UsePreviousValue is set.
    request.path("ProvisioningParameters").forEach(parameter -> parameters.put(parameter.get("Key").asText(), parameter.path("Value").asText()));
    provisioned.put(stored.get("Id").asText(), stored);
    result.putObject("RecordDetail").put("RecordId", planes.nextId("rec-")).put("ProvisionedProductId", stored.get("Id").asText())
        .put("ProvisionedProductName", name).put("Status", "CREATED");
    return json(200, result);
  }

  /** GET /status/{accountId}/{type}-{provisionedProductId} */
  ControlPlanes.Answer opticloudStatus(String path, String apiKey) {
    if (apiKey == null || apiKey.isEmpty()) {
      return jsonError(401, "Unauthorized", "An X-Api-Key is needed");
    }
    String[] segments = path.split("/");
    if (segments.length != 4) {
      return jsonError(404, "NotFound", path);
    }
    for (ObjectNode product : provisioned.values()) {
      if ((product.get("Type").asText() + "-" + product.get("Id").asText()).equals(segments[3])) {
        ObjectNode status = MAPPER.createObjectNode().put("status", product.get("Status").asText().equals("AVAILABLE") ? "SUCCEEDED" : "FAILED");
        status.putObject("output").put("accountId", segments[2]).put("provisionedProductId", product.get("Id").asText())
            .set("parameters", product.get("Parameters"));
        return json(200, status);
      }
    }
    return jsonError(404, "NotFound", "No provisioned product " + segments[3]);
  }
}
