package com.obnero.aws.configuration;

/**
 * Generic runtime exception for configuration related errors.
 */
public class ConfigurationException extends RuntimeException {

}
