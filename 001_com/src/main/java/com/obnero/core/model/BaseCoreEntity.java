/*
 * Converts between Typesafe Config trees and Jackson-mapped entities by going through JSON text.
 * In each direction it uses the lenient mapper from SerDeHelper, and a JSON failure is wrapped in
 * RuntimeException.
 */
package com.obnero.core.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigRenderOptions;

/**
 * An entity that can be read from and written to a Typesafe configuration
 */
public interface BaseCoreEntity {

  static <T> T fromConfig(Config config, Class<T> entityClass) {
    // Concise rendering drops comments and whitespace, leaving plain JSON that Jackson can read.
    String json = config.root().render(ConfigRenderOptions.concise());
    try {
      return SerDeHelper.createObjectMapperV2().readValue(json, entityClass);
    } catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }

  default Config toConfig() {
    try {
      return ConfigFactory.parseString(SerDeHelper.createObjectMapperV2().writeValueAsString(this));
    } catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }
}
