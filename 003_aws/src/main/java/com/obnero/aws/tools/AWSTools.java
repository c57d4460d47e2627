package com.obnero.aws.tools;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The base of the AWS tools
 */
public abstract class AWSTools {
    protected static final Logger log = LogManager.getLogger(AWSTools.class);
}
