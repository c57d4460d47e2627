/*
 * Holds the settings for one database schema. These are the schema and database names, the
 * database type, and three pairs of schema-level credentials, plus an inner server object with
 * host, read host, port and master credentials. Instances are built from Typesafe config through
 * BaseCoreEntity.fromConfig. They can be written back either as schema config or as server-only
 * config. JDBC URLs are assembled on demand from these fields at server, database or schema level,
 * and only the PG type is handled. Credentials are read and written by user type, with MASTER
 * mapped to the server object's user name and password.
 */
package com.obnero.aws.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;
import com.typesafe.config.Config;
import com.obnero.core.model.BaseCoreEntity;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DbConnection implements BaseCoreEntity {

	Logger logger = LogManager.getLogger(DbConnection.class);
	
	private String schemaName;
	private String dbName;
	private DbType dbType;
	
	private String schemaDDLUser;
	private String schemaDDLPassword;
	private String schemaReadUser;
	private String schemaReadPassword;
	private String schemaReadWriteUser;
	private String schemaReadWritePassword;
	
	private String dbClusterIdentifier;
    
	/**
	 * Server-level fields sit in their own object so toServerConfig can serialize them apart from
	 * the schema fields, and the host, port and master credential accessors below delegate to it.
	 * It is created with the entity, so those delegating getters never dereference null.
	 */
	private DbServer dbServer = new DbServer();

    /**
     * Creates the entity from the Typesafe configuration file
     */
    public static DbConnection fromConfig(Config dbConfig) {
        DbConnection dbConnection = BaseCoreEntity.fromConfig(dbConfig, DbConnection.class);
        return dbConnection;
    }
    
    public static DbConnection fromConfigOld(Config dbConfig) {
    	throw new NotImplementedException("");
    }

    public String getDbClusterIdentifier() {
		return dbClusterIdentifier;
	}

	public void setDbClusterIdentifier(String dbClusterIdentifier) {
		this.dbClusterIdentifier = dbClusterIdentifier;
	}

	/**
	 * Serializes the entity through toConfig and then drops the top-level userName and password
	 * paths, which match the master credential accessors, from the result.
	 */
	public Config toSchemaConfig() {
    	Config config = toConfig();
    	return config.withoutPath("userName")
    			.withoutPath("password");
   	}
    
    public Config toServerConfig() {
    	return dbServer.toConfig();
    }

    public String getUserName() {
		return dbServer.getUserName();
	}

	public void setUserName(String userName) {
		this.dbServer.setUserName(userName);
	}

	public String getPassword() {
		return dbServer.getPassword();
	}

	public void setPassword(String password) {
		this.dbServer.setPassword(password);
	}

	public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getDbHostName() {
        return dbServer.getDbHostName();
    }

    public void setDbHostName(String dbHostName) {
        this.dbServer.setDbHostName(dbHostName);
    }

    public String getDbPort() {
        return dbServer.getDbPort();
    }

    public void setDbPort(String dbPort) {
    	this.dbServer.setDbPort(dbPort);
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public DbType getDbTypeEnum() {
		return dbType;
	}
    
	/**
	 * Keeps Jackson from binding a dbTypeEnum property, so the type is read and written only in
	 * its string form through getDbType and setDbType.
	 */
	@JsonIgnore
	public void setDbTypeEnum(DbType dbType) {
		this.dbType = dbType;
	}
    
    /**
     * Throws NullPointerException when no type has been set yet.
     */
    public String getDbType() {
    	return dbType.toValue();
    }
    
	/**
	 * Case-insensitive, so "pg" resolves to PG. An unknown name makes valueOf throw
	 * IllegalArgumentException, and a null argument throws NullPointerException.
	 */
	public void setDbType(String dbType) {
		setDbTypeEnum(DbType.valueOf(dbType.toUpperCase()));
	}

    public String getDbReadHostName() {
    	// fall back to the main host when no read host is configured
    	if (StringUtils.isBlank(dbServer.getDbReadHostName())) {
    		return dbServer.getDbHostName();
    	} else {
    		return dbServer.getDbReadHostName();
    	}
    }

    public void setDbReadHostName(String dbReadHostName) {
        this.dbServer.setDbReadHostName(dbReadHostName);
    }
    
    public String getUrl() {
    	String dbServerHostName = getDbHostName();
    	return getUrlInternal(dbServerHostName, ConnectionUrlLevel.SCHEMA);
    }
    
    /**
     * Uses the read host, which falls back to the main host when blank, so this equals getUrl when
     * no read host is configured.
     */
    public String getReadUrl() {
    	String dbServerHostName = getDbReadHostName();
    	return getUrlInternal(dbServerHostName, ConnectionUrlLevel.SCHEMA);
    }

    public String getUrl(ConnectionUrlLevel connectionUrlLevel) {
    	return getUrlInternal(getDbHostName(), connectionUrlLevel);
    }
    
    /**
     * Builds the JDBC URL for the given host; the level decides whether the database name and the
     * currentSchema parameter are included.
     */
    protected String getUrlInternal(String dbServerHostName, ConnectionUrlLevel connectionUrlLevel) {
    	String driverName = null;
    	
        // A null dbType also falls to the else branch and throws with "null" in the message.
        if(dbType == DbType.PG) {
        	driverName = "postgresql";
        	
			String currentSchema = "";
			
			// With no schema name currentSchema stays empty, so a SCHEMA-level URL ends in a bare
			// "?". Listing public after the named schema keeps objects in public resolvable.
			if (!StringUtils.isEmpty(getSchemaName())) {
				currentSchema = String.format("currentSchema=%s,public", getSchemaName());
        	}
			
			return String.format("jdbc:%s://%s:%s/%s%s",
                driverName,
                dbServerHostName,
                getDbPort(),
                (connectionUrlLevel == ConnectionUrlLevel.SCHEMA || connectionUrlLevel == ConnectionUrlLevel.DATABASE) ? getDbName() : "postgres",
                (connectionUrlLevel == ConnectionUrlLevel.SCHEMA) ? "?" + currentSchema : "");
        } else {
        	throw new RuntimeException(String.format("%s database type not supported yet", dbType));
        }
    }

	public String getSchemaDDLUser() {
		return schemaDDLUser;
	}

	public void setSchemaDDLUser(String schemaDDLUser) {
		this.schemaDDLUser = schemaDDLUser;
	}

	public String getSchemaDDLPassword() {
		return schemaDDLPassword;
	}

	public void setSchemaDDLPassword(String schemaDDLPassword) {
		this.schemaDDLPassword = schemaDDLPassword;
	}

	public String getSchemaReadUser() {
		return schemaReadUser;
	}

	public void setSchemaReadUser(String schemaReadUser) {
		this.schemaReadUser = schemaReadUser;
	}

	public String getSchemaReadPassword() {
		return schemaReadPassword;
	}

	public void setSchemaReadPassword(String schemaReadPassword) {
		this.schemaReadPassword = schemaReadPassword;
	}

	public String getSchemaReadWriteUser() {
		return schemaReadWriteUser;
	}
	
	public void setSchemaReadWriteUser(String schemaReadWriteUser) {
		this.schemaReadWriteUser = schemaReadWriteUser;
	}

	public String getSchemaReadWritePassword() {
		return schemaReadWritePassword;
	}

	public void setSchemaReadWritePassword(String schemaReadWritePassword) {
		this.schemaReadWritePassword = schemaReadWritePassword;
	}
	
	/**
	 * DDL, DML_READ and DML_READ_WRITE map to the schema-level pairs, and MASTER maps to the
	 * server user name and password. A null userType matches no branch and throws
	 * RuntimeException.
	 */
	public DbCredentials getDbCredentials(DbUserType userType) {

		if (userType == DbUserType.DDL) {
			return new DbCredentials(getSchemaDDLUser(), getSchemaDDLPassword());
		} else if (userType == DbUserType.DML_READ) {
			return new DbCredentials(getSchemaReadUser(), getSchemaReadPassword());
		} else if (userType == DbUserType.DML_READ_WRITE) {
			return new DbCredentials(getSchemaReadWriteUser(), getSchemaReadWritePassword());
		} else if (userType == DbUserType.MASTER) {
			return new DbCredentials(getUserName(), getPassword());
		} else {
			throw new RuntimeException(String.format("%s userType is not supported", userType));
		}
	}
	
	public void setDbCredentials(DbUserType userType, DbCredentials dbCredentials) {

		// A null dbCredentials fails here with NullPointerException before any field is changed.
		String userName = dbCredentials.userName;
		String password = dbCredentials.password;

		if (userType == DbUserType.DDL) {
			setSchemaDDLUser(userName);
			setSchemaDDLPassword(password);
		} else if (userType == DbUserType.DML_READ) {
			setSchemaReadUser(userName);
			setSchemaReadPassword(password);
		} else if (userType == DbUserType.DML_READ_WRITE) {
			setSchemaReadWriteUser(userName);
			setSchemaReadWritePassword(password);
		} else if (userType == DbUserType.MASTER) {
			setUserName(userName);
			setPassword(password);
		} else {
			throw new RuntimeException(String.format("%s userType is not supported", userType));
		}
	}
	
	/**
	 * SERVER targets the postgres database, DATABASE targets dbName without a schema parameter,
	 * and SCHEMA targets dbName and adds currentSchema.
	 */
	public static enum ConnectionUrlLevel { SERVER, DATABASE, SCHEMA}

	/**
	 * Server-wide host, port and master credentials, serialized on their own by toServerConfig.
	 */
	private static class DbServer implements BaseCoreEntity {
		
		private String userName;
	    private String password;
	    private String dbHostName;
	    private String dbReadHostName;
	    private String dbPort;
	    
    	public String getUserName() {
    		return userName;
    	}
    	
    	public void setUserName(String userName) {
    		this.userName = userName;
    	}
    	
    	public String getPassword() {
    		return password;
    	}
    	
    	public void setPassword(String password) {
    		this.password = password;
    	}
    	
    	public String getDbHostName() {
    		return dbHostName;
    	}
    	
    	public void setDbHostName(String dbHostName) {
    		this.dbHostName = dbHostName;
    	}
    	
    	public String getDbReadHostName() {
			return dbReadHostName;
		}

		public void setDbReadHostName(String dbReadHostName) {
			this.dbReadHostName = dbReadHostName;
		}

    	public String getDbPort() {
    		return dbPort;
    	}
    	
    	public void setDbPort(String dbPort) {
    		this.dbPort = dbPort;
    	}

	}
	
	/**
	 * Immutable user name and password pair used to get and set credentials by user type.
	 */
	public static class DbCredentials {
		
		public final String userName;
		public final String password;
		
		public DbCredentials(String userName, String password) {
			this.userName = userName;
			this.password = password;
		}

	}
	
	public static enum DbType {
		PG;

		/**
		 * Case-insensitive lookup by constant name; unknown names throw IllegalArgumentException.
		 */
		public static DbType forValue(String value) {
			return valueOf(value.toUpperCase());
		}

		/**
		 * Serialized as the constant name, for example "PG".
		 */
		@JsonValue
		public String toValue() {
			return name();
		}
	}
	
	public static enum DbUserType { MASTER, DML_READ, DDL, DML_READ_WRITE }
}
