package com.obnero.core.model;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Creates the object mappers used to (de)serialize the core entities
 */
public class SerDeHelper {

  /**
   * @return An ObjectMapper that ignores the properties it does not know
   */
  public static ObjectMapper createObjectMapperV2() {
    return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }
}
