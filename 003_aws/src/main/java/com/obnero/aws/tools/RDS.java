/*
 * Maps the RDS engine names aurora-postgresql and postgres to enum constants and back. getEnum
 * matches a name ignoring case, so "POSTGRES" gives POSTGRES. Any other name, null included,
 * throws IllegalArgumentException.
 */
package com.obnero.aws.tools;

/**
 * RDS settings of the deployer tools
 */
public class RDS {

    public enum DBEngineEnum {
        AURORA_POSTGRESQL("aurora-postgresql"),
        POSTGRES("postgres");

        private final String engine;

        DBEngineEnum(String engine) {
            this.engine = engine;
        }

        public String getEngine() {
            return engine;
        }

        public static DBEngineEnum getEnum(String engine) {
            for (DBEngineEnum dbEngine : values()) {
                if (dbEngine.engine.equalsIgnoreCase(engine)) {
                    return dbEngine;
                }
            }
            throw new IllegalArgumentException("Unsupported database engine: " + engine);
        }
    }
}
