package com.obnero.aws.runtime.proxy;

/**
 * A single-method contract; implementations decide where the BasicAuthDetail comes from.
 */
public interface IDMBasicAuthDetailProvider {
  /**
   * Provide the {@link BasicAuthDetail}.
   */
  public BasicAuthDetail getBasicAuthDetails();
}
