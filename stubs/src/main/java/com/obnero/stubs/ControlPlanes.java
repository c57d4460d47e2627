/*
 * Routes each control-plane request by its X-Amz-Target header, its path or its form Action. EMR
 * and Service Catalog JSON calls go by target, status and API Gateway calls go by path, and
 * AssumeRole and IAM policy calls go by Action. answer is synchronized, so the policy and cluster
 * maps and the nextId counter serve one request at a time.
 */
package com.obnero.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * STAND-IN: the in-memory AWS control planes of {@link AwsStandIn}: STS and IAM (query protocol), EMR (JSON protocol);
 * API Gateway v1 and v2 in {@link ApiGateways}; Service Catalog and the OptiCloud status service in {@link ServiceCatalog}.
 */
public class ControlPlanes {

  static final ObjectMapper MAPPER = new ObjectMapper();

  private final AwsStandIn standIn;
  final ApiGateways apiGateways = new ApiGateways();
  final ServiceCatalog serviceCatalog = new ServiceCatalog(this);
  /** IAM policy versions by policy arn, newest first */
  private final Map<String, List<PolicyVersion>> policies = new HashMap<>();
  private final Map<String, ObjectNode> clusters = new LinkedHashMap<>();
  private int sequence;

  ControlPlanes(AwsStandIn standIn) {
    this.standIn = standIn;
    for (JsonNode policy : readResource("/iam-policies.json")) {
      List<PolicyVersion> versions = new ArrayList<>();
      versions.add(new PolicyVersion("v1", policy.get("document").toString()));
      policies.put(policy.get("arn").asText(), versions);
    }
  }

  static JsonNode readResource(String name) {
    try (InputStream in = ControlPlanes.class.getResourceAsStream(name)) {
      return MAPPER.readTree(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  static class Answer {
    final int status;
    final String contentType;
    final String body;
    String errorType;

    Answer(int status, String contentType, String body) {
      this.status = status;
      this.contentType = contentType;
      this.body = body;
    }
  }

  static Answer json(int status, JsonNode body) {
    return new Answer(status, "application/json", body == null ? "" : body.toString());
  }

  static Answer jsonError(int status, String type, String message) {
    Answer answer = json(status, MAPPER.createObjectNode().put("__type", type).put("message", message));
    answer.errorType = type;
    return answer;
  }

  private static Answer xml(String action, String result) {
    return new Answer(200, "text/xml", String.format("<%1$sResponse><%1$sResult>%2$s</%1$sResult>"
        + "<ResponseMetadata><RequestId>%3$s</RequestId></ResponseMetadata></%1$sResponse>", action, result, UUID.randomUUID()));
  }

  private static Answer xmlError(int status, String code, String message) {
    return new Answer(status, "text/xml", String.format("<ErrorResponse><Error><Type>Sender</Type><Code>%s</Code>"
        + "<Message>%s</Message></Error><RequestId>%s</RequestId></ErrorResponse>", code, message, UUID.randomUUID()));
  }

  String nextId(String prefix) {
    return String.format("%s%06d", prefix, ++sequence);
  }

  synchronized Answer answer(String method, URI uri, Headers headers, String body) {
    String target = headers.getFirst("X-Amz-Target");
    String path = uri.getRawPath();
    if (target != null) {
      JsonNode request = body.isEmpty() ? MAPPER.createObjectNode() : readJson(body);
      String operation = target.substring(target.indexOf('.') + 1);
      if (target.startsWith("ElasticMapReduce.")) {
        return emr(operation, request);
      }
      return serviceCatalog.answer(this, operation, request);
    }
    if (path.startsWith("/status/")) {
      return serviceCatalog.opticloudStatus(path, headers.getFirst("X-Api-Key"));
    }
    if (path.startsWith("/v2/") || path.startsWith("/restapis") || path.startsWith("/domainnames")) {
      return apiGateways.answer(this, method, path, body.isEmpty() ? MAPPER.createObjectNode() : readJson(body));
    }
    Map<String, String> form = parseForm(body);
    String action = form.get("Action");
    if ("AssumeRole".equals(action)) {
      return assumeRole(form);
    }
    if (action != null) {
      return iam(action, form);
    }
    return jsonError(404, "NotFoundException", "not served by the stand-in: " + method + " " + path);
  }

  static JsonNode readJson(String body) {
    try {
      return MAPPER.readTree(body);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static Map<String, String> parseForm(String body) {
    Map<String, String> form = new HashMap<>();
    for (String pair : body.split("&")) {
      int equals = pair.indexOf('=');
      if (equals > 0) {
        form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
      }
    }
    return form;
  }

  // ---------------------------------------------------------------- STS

  private Answer assumeRole(Map<String, String> form) {
    String accessKeyId = nextId("ASIASTANDIN");
    String roleArn = form.get("RoleArn");
    standIn.roleByAccessKeyId.put(accessKeyId, roleArn);
    // Unlike STS, the credentials here expire at a fixed far-off time rather than after the
    // session duration. The assumed-role ARN is the role ARN with the session name appended, not
    // an sts assumed-role ARN.
    return xml("AssumeRole", String.format("<Credentials><AccessKeyId>%s</AccessKeyId><SecretAccessKey>%s</SecretAccessKey>"
            + "<SessionToken>%s</SessionToken><Expiration>2099-01-01T00:00:00Z</Expiration></Credentials>"
            + "<AssumedRoleUser><Arn>%s/%s</Arn><AssumedRoleId>%s</AssumedRoleId></AssumedRoleUser>",
        accessKeyId, UUID.randomUUID(), UUID.randomUUID(), roleArn, form.get("RoleSessionName"), accessKeyId));
  }

  // ---------------------------------------------------------------- IAM

  static class PolicyVersion {
    final String versionId;
    final String document;

    PolicyVersion(String versionId, String document) {
      this.versionId = versionId;
      this.document = document;
    }
  }

  /** The policy versions, newest (the default) first */
  public synchronized List<String> getPolicyVersionDocuments(String policyArn) {
    List<String> documents = new ArrayList<>();
    policies.get(policyArn).forEach(version -> documents.add(version.versionId + " " + version.document));
    return documents;
  }

  private Answer iam(String action, Map<String, String> form) {
    List<PolicyVersion> versions = policies.get(form.get("PolicyArn"));
    if (versions == null) {
      return xmlError(404, "NoSuchEntity", "Policy " + form.get("PolicyArn") + " was not found");
    }
    switch (action) {
      case "GetPolicy":
        return xml(action, String.format("<Policy><Arn>%s</Arn><DefaultVersionId>%s</DefaultVersionId></Policy>",
            form.get("PolicyArn"), versions.get(0).versionId));
      case "GetPolicyVersion":
        for (PolicyVersion version : versions) {
          if (version.versionId.equals(form.get("VersionId"))) {
            return xml(action, String.format("<PolicyVersion><Document>%s</Document><VersionId>%s</VersionId>"
                    + "<IsDefaultVersion>%s</IsDefaultVersion></PolicyVersion>",
                URLEncoder.encode(version.document, StandardCharsets.UTF_8), version.versionId, version == versions.get(0)));
          }
        }
        return xmlError(404, "NoSuchEntity", "No version " + form.get("VersionId"));
      case "ListPolicyVersions":
        StringBuilder members = new StringBuilder();
        for (PolicyVersion version : versions) {
          members.append(String.format("<member><VersionId>%s</VersionId><IsDefaultVersion>%s</IsDefaultVersion></member>",
              version.versionId, version == versions.get(0)));
        }
        return xml(action, "<Versions>" + members + "</Versions><IsTruncated>false</IsTruncated>");
      case "DeletePolicyVersion":
        if (versions.get(0).versionId.equals(form.get("VersionId"))) {
          return xmlError(409, "DeleteConflict", "The default version cannot be deleted");
        }
        // Deleting a version id that does not exist succeeds here, while IAM answers NoSuchEntity.
        versions.removeIf(version -> version.versionId.equals(form.get("VersionId")));
        return xml(action, "");
      case "CreatePolicyVersion":
        if (versions.size() >= 5) {
          return xmlError(409, "LimitExceeded", "A policy has at most 5 versions");
        }
        int newest = versions.stream().mapToInt(version -> Integer.parseInt(version.versionId.substring(1))).max().orElse(0);
        PolicyVersion created = new PolicyVersion("v" + (newest + 1), form.get("PolicyDocument"));
        // Each new version becomes the default whatever SetAsDefault says. In IAM it does so only
        // when SetAsDefault is true.
        versions.add(0, created);
        return xml(action, String.format("<PolicyVersion><VersionId>%s</VersionId><IsDefaultVersion>true</IsDefaultVersion>"
            + "</PolicyVersion>", created.versionId));
      default:
        return xmlError(400, "InvalidAction", action + " is not served by the stand-in");
    }
  }

  // ---------------------------------------------------------------- EMR

  private Answer emr(String operation, JsonNode request) {
    ObjectNode result = MAPPER.createObjectNode();
    switch (operation) {
      case "ListClusters":
        ArrayNode summaries = result.putArray("Clusters");
        // Every cluster is listed as WAITING whatever it has been asked to run. Steps added below
        // are stored as PENDING and never run, unlike in EMR.
        clusters.values().forEach(cluster -> summaries.addObject().put("Id", cluster.get("Id").asText())
            .put("Name", cluster.get("Name").asText()).putObject("Status").put("State", "WAITING"));
        return json(200, result);
      case "RunJobFlow":
        String clusterId = nextId("j-STANDIN");
        ObjectNode cluster = MAPPER.createObjectNode().put("Id", clusterId).put("Name", request.path("Name").asText());
        cluster.putArray("Steps");
        clusters.put(clusterId, cluster);
        addSteps(cluster, request.path("Steps"));
        return json(200, result.put("JobFlowId", clusterId));
      case "AddJobFlowSteps":
      case "ListSteps":
        ObjectNode existing = clusters.get(request.path(operation.equals("ListSteps") ? "ClusterId" : "JobFlowId").asText());
        if (existing == null) {
          return jsonError(400, "InvalidRequestException", "Cluster id is not valid");
        }
        if (operation.equals("ListSteps")) {
          result.set("Steps", existing.get("Steps"));
          return json(200, result);
        }
        result.set("StepIds", addSteps(existing, request.path("Steps")));
        return json(200, result);
      default:
        return jsonError(400, "InvalidRequestException", operation + " is not served by the stand-in");
    }
  }

  private ArrayNode addSteps(ObjectNode cluster, JsonNode steps) {
    ArrayNode stepIds = MAPPER.createArrayNode();
    for (JsonNode step : steps) {
      String stepId = nextId("s-STANDIN");
      stepIds.add(stepId);
      ObjectNode stored = ((ArrayNode) cluster.get("Steps")).insertObject(0).put("Id", stepId)
          .put("Name", step.path("Name").asText()).put("ActionOnFailure", step.path("ActionOnFailure").asText());
      stored.putObject("Status").put("State", "PENDING");
      stored.set("Config", step.path("HadoopJarStep"));
    }
    return stepIds;
  }
}
