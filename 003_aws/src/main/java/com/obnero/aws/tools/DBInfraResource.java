/*
 * Holds the settings for one database cluster as get/set properties and derives from them the
 * names of instances to create or remove, array views of its comma-joined string fields, and one
 * settings copy per replica. Instance names are the cluster identifier plus "-instance-" plus an
 * index, where indexes 1 to noOfInstances are to be created and the rest up to
 * MAX_POSSIBLE_INSTANCES are to be cleared. Replica copies come from cloning this object and
 * overriding a few fields from each DBInfraReplicatedResource entry. Two nested holders carry
 * replica overrides and the SDK cluster and instance objects of a creation run.
 */
package com.obnero.aws.tools;

import com.amazonaws.services.rds.model.DBCluster;
import com.amazonaws.services.rds.model.DBInstance;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.obnero.core.model.BaseCoreEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class DBInfraResource implements Cloneable, BaseCoreEntity {
    /**
     * Upper bound on instance indexes, and so on the number of instance names; both identifier
     * methods depend on it.
     */
    public static final Integer MAX_POSSIBLE_INSTANCES = 15;

    private String dbClusterIdentifier;
    private String databaseName;
    private String dBClusterParameterGroupName;
    private String dBSubnetGroupName;
    private String availabilityZones;
    /**
     * Defaults that apply when the setters are never called.
     */
    private Integer backupRetentionPeriod = 1;
    private String engine;
    private String engineVersion;
    private String dBInstanceClass;
    private String masterUsername;
    private String masterUserPassword;
    private String vpcSecurityGroupIds;
    private Integer noOfInstances;
    private String kmsKeyId;
    private String replicationSourceIdentifier;
    private boolean rebuildCluster;
    private boolean deleteOnUndeploy;
    private Integer allocatedStorage;
    private boolean autoMinorVersionUpgrade = false;
    private boolean takeSnapshotOnUpgrade = true;
    private boolean takeSnapshotOnUndeploy = true;
    private boolean storageEncrypted = true;


    /**
     * Starts empty rather than null, so getReplicatedResourcesAsDbInfra yields an empty list when
     * no replicas are configured, unless the setter passes null.
     */
    private List<DBInfraReplicatedResource> dbInfraReplicatedResources = new ArrayList<>();

    private Integer dbPort = 5432;

    public List<DBInfraReplicatedResource> getDbInfraReplicatedResources() {
        return dbInfraReplicatedResources;
    }

    public void setDbInfraReplicatedResources(List<DBInfraReplicatedResource> dbInfraReplicatedResources) {
        this.dbInfraReplicatedResources = dbInfraReplicatedResources;
    }

    // Each replica is a copy of this resource with its own instance count, security groups and subnet group,
    // and with the master credentials blanked out.
    @JsonIgnore
    public List<DBInfraResource> getReplicatedResourcesAsDbInfra(){
        return this.getDbInfraReplicatedResources().stream()
                .map(dbInfraReplicatedResource -> {
                    try {
                        // Object.clone makes a shallow copy, so the copy shares this object's
                        // dbInfraReplicatedResources list. Every field not overridden below,
                        // including the cluster identifier and replicationSourceIdentifier, keeps
                        // the source's value. The class implements Cloneable, so the checked
                        // exception is only wrapped here to satisfy the lambda.
                        DBInfraResource dbInfraResource = (DBInfraResource) clone();
                        // replicationAwsRegion is not carried onto the copy. The output keeps the
                        // order of the replica list, so a caller can pair each copy with its entry
                        // by index.
                        dbInfraResource.setNoOfInstances(dbInfraReplicatedResource.getNoOfInstances());
                        dbInfraResource.setVpcSecurityGroupIds(dbInfraReplicatedResource.getVpcSecurityGroupIds());
                        dbInfraResource.setdBSubnetGroupName(dbInfraReplicatedResource.getdBSubnetGroupName());
                        dbInfraResource.setMasterUsername("");
                        dbInfraResource.setMasterUserPassword("");
                        return dbInfraResource;
                    } catch (CloneNotSupportedException e) {
                        throw new RuntimeException(e);
                    }
                })
                .collect(Collectors.toList());
    }

    public String getDbClusterIdentifier() {
        return dbClusterIdentifier;
    }

    public void setDbClusterIdentifier(String dbClusterIdentifier) {
        this.dbClusterIdentifier = dbClusterIdentifier;
    }

    @JsonIgnore
    public List<String> getDBInstanceIdentifiersToCreate() {
        // A null noOfInstances fails here with a NullPointerException on unboxing, before the
        // range check.
        if (getNoOfInstances() > MAX_POSSIBLE_INSTANCES) {
            throw new RuntimeException("No of instances cannot be greater than " + MAX_POSSIBLE_INSTANCES);
        }

        // Indexes start at 1. For example, noOfInstances 3 gives indexes 1, 2 and 3.
        IntStream idsToBeCreated = IntStream.rangeClosed(1, getNoOfInstances());

        List<String> dbInstanceIdentifiers = getDBInstanceIdentifiersInternal(idsToBeCreated);

        return dbInstanceIdentifiers;
    }

    /**
     * Returns the names of every index slot above noOfInstances, so together with
     * getDBInstanceIdentifiersToCreate it covers indexes 1 to 15 with no overlap.
     */
    @JsonIgnore
    public List<String> getDBInstanceIdentifiersToClear() {

        // For example, noOfInstances 3 gives indexes 4 to 15, which is 12 names. With 15 the range
        // is empty. No upper check is made here, so a count above 15 also yields an empty list
        // instead of throwing.
        IntStream idsToBeCleared = IntStream.rangeClosed(getNoOfInstances() + 1, MAX_POSSIBLE_INSTANCES);

        List<String> dbInstanceIdentifiers = getDBInstanceIdentifiersInternal(idsToBeCleared);

        return dbInstanceIdentifiers;
    }

    /**
     * Maps each index to the cluster identifier plus "-instance-" plus the index. For example,
     * cluster "orders" and index 2 give "orders-instance-2". A null cluster identifier becomes the
     * text "null" in the name.
     */
    private List<String> getDBInstanceIdentifiersInternal(IntStream ids) {
        return ids
                .boxed()
                .collect(Collectors.toList())
                .stream()
                .map(integer -> getDbClusterIdentifier() + "-instance-" + integer)
                .collect(Collectors.toList());
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getdBClusterParameterGroupName() {
        return dBClusterParameterGroupName;
    }

    public void setdBClusterParameterGroupName(String dBClusterParameterGroupName) {
        this.dBClusterParameterGroupName = dBClusterParameterGroupName;
    }

    public String getdBSubnetGroupName() {
        return dBSubnetGroupName;
    }

    public void setdBSubnetGroupName(String dBSubnetGroupName) {
        this.dBSubnetGroupName = dBSubnetGroupName;
    }

    public String getAvailabilityZones() {
        return availabilityZones;
    }

    public void setAvailabilityZones(String availabilityZones) {
        this.availabilityZones = availabilityZones;
    }

    @JsonIgnore
    public String[] getAvailabilityZonesList() {
        // Splits on commas without trimming, so "a, b" yields "a" and " b". It throws a
        // NullPointerException if the field was never set.
        return availabilityZones.split(",");
    }

    @JsonIgnore
    public void setAvailabilityZonesList(String[] availabilityZones) {
        // Inverse of the getter: the array is stored comma-joined, and only the joined string is
        // serialized, since both list accessors are ignored by Jackson.
        this.availabilityZones = String.join(",", availabilityZones);
    }

    public Integer getBackupRetentionPeriod() {
        return backupRetentionPeriod;
    }

    public void setBackupRetentionPeriod(Integer backupRetentionPeriod) {
        this.backupRetentionPeriod = backupRetentionPeriod;
    }

    public String getEngine() {
        return engine;
    }

    @JsonIgnore
    public RDS.DBEngineEnum getEngineEnum(){
        // Looks up the enum from the stored engine string through RDS.DBEngineEnum.getEnum, so the
        // raw string stays the serialized form.
        return RDS.DBEngineEnum.getEnum(engine);
    }

    public void setEngine(String engine) {
        this.engine = engine;
    }

    public String getdBInstanceClass() {
        return dBInstanceClass;
    }

    public void setdBInstanceClass(String dBInstanceClass) {
        this.dBInstanceClass = dBInstanceClass;
    }

    public String getMasterUsername() {
        return masterUsername;
    }

    public void setMasterUsername(String masterUsername) {
        this.masterUsername = masterUsername;
    }

    public String getMasterUserPassword() {
        return masterUserPassword;
    }

    public void setMasterUserPassword(String masterUserPassword) {
        this.masterUserPassword = masterUserPassword;
    }

    public String getVpcSecurityGroupIds() {
        return vpcSecurityGroupIds;
    }

    public void setVpcSecurityGroupIds(String vpcSecurityGroupIds) {
        this.vpcSecurityGroupIds = vpcSecurityGroupIds;
    }

    @JsonIgnore
    public String[] getVpcSecurityGroupIdList() {
        // Same comma split as the availability zone list, with the same lack of trimming and the
        // same failure on a null field.
        return vpcSecurityGroupIds.split(",");
    }

    @JsonIgnore
    public void setVpcSecurityGroupIdList(String[] vpcSecurityGroupIds) {
        this.vpcSecurityGroupIds = String.join(",", vpcSecurityGroupIds);
    }

    public Integer getNoOfInstances() {
        return noOfInstances;
    }

    public void setNoOfInstances(Integer noOfInstances) {
        this.noOfInstances = noOfInstances;
    }

    public String getFinalDBSnapshotIdentifier() {
        // Appends a fresh random UUID on every call, so two calls never give the same name. A
        // caller that needs the name again must keep the first result.
        return getDbClusterIdentifier() + "-" + UUID.randomUUID().toString();
    }

    public String getKmsKeyId() {
        return kmsKeyId;
    }

    public void setKmsKeyId(String kmsKeyId) {
        this.kmsKeyId = kmsKeyId;
    }

    public String getReplicationSourceIdentifier() {
        return replicationSourceIdentifier;
    }

    public void setReplicationSourceIdentifier(String replicationSourceIdentifier) {
        this.replicationSourceIdentifier = replicationSourceIdentifier;
    }

    public boolean isRebuildCluster() {
        return rebuildCluster;
    }

    public void setRebuildCluster(boolean rebuildCluster) {
        this.rebuildCluster = rebuildCluster;
    }

    public String getEngineVersion() {
        return engineVersion;
    }

    public void setEngineVersion(String engineVersion) {
        this.engineVersion = engineVersion;
    }

    /**
     * The port used when no setter overrides it.
     */
    public Integer getDbPort() {
        return dbPort;
    }

    public void setDbPort(Integer dbPort) {
        this.dbPort = dbPort;
    }

    public boolean isDeleteOnUndeploy() {
        return deleteOnUndeploy;
    }

    public void setDeleteOnUndeploy(boolean deleteOnUndeploy) {
        this.deleteOnUndeploy = deleteOnUndeploy;
    }

    public Integer getAllocatedStorage() {
        return allocatedStorage;
    }

    public void setAllocatedStorage(Integer allocatedStorage) {
        this.allocatedStorage = allocatedStorage;
    }

    public boolean isAutoMinorVersionUpgrade() {
        return autoMinorVersionUpgrade;
    }

    public void setAutoMinorVersionUpgrade(boolean autoMinorVersionUpgrade) {
        this.autoMinorVersionUpgrade = autoMinorVersionUpgrade;
    }

    public boolean isTakeSnapshotOnUpgrade() {
        return takeSnapshotOnUpgrade;
    }

    public void setTakeSnapshotOnUpgrade(boolean takeSnapshotOnUpgrade) {
        this.takeSnapshotOnUpgrade = takeSnapshotOnUpgrade;
    }

    public boolean isTakeSnapshotOnUndeploy() {
        return takeSnapshotOnUndeploy;
    }

    public void setTakeSnapshotOnUndeploy(boolean takeSnapshotOnUndeploy) {
        this.takeSnapshotOnUndeploy = takeSnapshotOnUndeploy;
    }

    public boolean isStorageEncrypted() {
        return storageEncrypted;
    }

    public void setStorageEncrypted(boolean storageEncrypted) {
        this.storageEncrypted = storageEncrypted;
    }

    /**
     * Result holder for a cluster creation or update: the SDK cluster object plus the SDK
     * instances that were created and deleted. It suits the names from the create and clear
     * identifier methods.
     */
    public static class DBInfraResourceCreationOutput {
        private DBCluster dbCluster;
        private List<DBInstance> dbInstancesCreated;
        private List<DBInstance> dbInstancesDeleted;

        public DBCluster getDbCluster() {
            return dbCluster;
        }

        public void setDbCluster(DBCluster dbCluster) {
            this.dbCluster = dbCluster;
        }

        public List<DBInstance> getDbInstancesCreated() {
            return dbInstancesCreated;
        }

        public void setDbInstancesCreated(List<DBInstance> dbInstancesCreated) {
            this.dbInstancesCreated = dbInstancesCreated;
        }

        public List<DBInstance> getDbInstancesDeleted() {
            return dbInstancesDeleted;
        }

        public void setDbInstancesDeleted(List<DBInstance> dbInstancesDeleted) {
            this.dbInstancesDeleted = dbInstancesDeleted;
        }
    }

    /**
     * Per-replica overrides. getReplicatedResourcesAsDbInfra copies the instance count, security
     * groups and subnet group from each entry, while replicationAwsRegion stays here for the
     * caller to read.
     */
    public static class DBInfraReplicatedResource {

        private String replicationAwsRegion;
        /**
         * Becomes the copy's noOfInstances, so the 15-instance limit in
         * getDBInstanceIdentifiersToCreate applies to each replica copy as well.
         */
        private Integer noOfInstances;
        /**
         * A comma-joined string like the outer field, so the copy's getVpcSecurityGroupIdList
         * splits it the same way.
         */
        private String vpcSecurityGroupIds;
        private String dBSubnetGroupName;

        public String getReplicationAwsRegion() {
            return replicationAwsRegion;
        }

        public void setReplicationAwsRegion(String replicationAwsRegion) {
            this.replicationAwsRegion = replicationAwsRegion;
        }

        public Integer getNoOfInstances() {
            return noOfInstances;
        }

        public void setNoOfInstances(Integer noOfInstances) {
            this.noOfInstances = noOfInstances;
        }

        public String getVpcSecurityGroupIds() {
            return vpcSecurityGroupIds;
        }

        public void setVpcSecurityGroupIds(String vpcSecurityGroupIds) {
            this.vpcSecurityGroupIds = vpcSecurityGroupIds;
        }

        public String getdBSubnetGroupName() {
            return dBSubnetGroupName;
        }

        public void setdBSubnetGroupName(String dBSubnetGroupName) {
            this.dBSubnetGroupName = dBSubnetGroupName;
        }
    }
}
