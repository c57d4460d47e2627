package com.obnero.aws.tools;

/**
 * Lower-case constants, so name() and valueOf() use exactly dev, prod or stg.
 */
public enum ServiceCatalogProvisionEnv {
    dev,
    prod,
    stg
}
