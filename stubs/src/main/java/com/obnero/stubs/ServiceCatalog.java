package com.obnero.stubs;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * STAND-IN: Service Catalog and the OptiCloud status service, for {@link AwsStandIn}.
 */
class ServiceCatalog {

  ControlPlanes.Answer answer(ControlPlanes planes, String operation, JsonNode request) {
    return ControlPlanes.jsonError(400, "InvalidParametersException", operation + " is not served by the stand-in");
  }

  ControlPlanes.Answer opticloudStatus(String path, String apiKey) {
    return ControlPlanes.jsonError(404, "NotFound", path);
  }
}
