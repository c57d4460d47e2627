package com.obnero.stubs;

import com.sun.net.httpserver.Headers;

import java.net.URI;

/**
 * STAND-IN: the in-memory AWS control planes and the OptiCloud status service of {@link AwsStandIn}.
 */
public class ControlPlanes {

  private final AwsStandIn standIn;

  ControlPlanes(AwsStandIn standIn) {
    this.standIn = standIn;
  }

  static class Answer {
    final int status;
    final String contentType;
    final String body;

    Answer(int status, String contentType, String body) {
      this.status = status;
      this.contentType = contentType;
      this.body = body;
    }
  }

  synchronized Answer answer(String method, URI uri, Headers headers, String body) {
    return new Answer(404, "application/json", "{\"message\":\"not served by the stand-in\"}");
  }
}
