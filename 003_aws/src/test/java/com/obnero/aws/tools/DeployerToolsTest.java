package com.obnero.aws.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduce;
import com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduceClientBuilder;
import com.amazonaws.services.elasticmapreduce.model.ListStepsRequest;
import com.amazonaws.services.elasticmapreduce.model.StepSummary;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.typesafe.config.ConfigFactory;
import com.obnero.aws.auth.AWSIAMAssumeRoleSession;
import com.obnero.aws.deployer.DataLakeDeployment;
import com.obnero.aws.deployer.MavenProjectSpec;
import com.obnero.aws.deployer.ProjectSpec;
import com.obnero.core.model.BaseCoreEntity;
import com.obnero.stubs.AwsStandIn;

import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The deployer tools against the AWS stand-in, and the deployment models they read
 */
class DeployerToolsTest {

    private static final String POLICY = "arn:aws:iam::123456789012:policy/datalake-assume-role";
    private static AwsStandIn standIn;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = AwsStandIn.start();
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.stop();
    }

    @Test
    void emrMainStartsAClusterAndAddsTheExecutorStep() {
        EMR.main();
        AmazonElasticMapReduce emr = AmazonElasticMapReduceClientBuilder.defaultClient();
        String clusterId = emr.listClusters().getClusters().get(0).getId();
        assertEquals("Spark ZS Cluster 2", emr.listClusters().getClusters().get(0).getName());
        List<String> steps = emr.listSteps(new ListStepsRequest().withClusterId(clusterId)).getSteps().stream()
                .map(StepSummary::getName).collect(Collectors.toList());
        // List equality also fixes the order: the executor install step comes before the debugging
        // step.
        assertEquals(List.of("Spark ZS Executor Install", "Enable debugging"), steps);
    }

    @Test
    void aRoleJoinsThePolicyResourceOnceAndOldVersionsMakeRoom() throws Exception {
        IAM iam = new IAM();
        iam.addRolePrincipalExistingPolicy(POLICY, "arn:aws:iam::123456789012:role/second-role");
        // The first call turns the string Resource into a list of both roles.
        JsonNode statement = defaultDocument().get("Statement").get(0);
        assertEquals("[\"arn:aws:iam::123456789012:role/first-role\",\"arn:aws:iam::123456789012:role/second-role\"]",
                statement.get("Resource").toString(), "a string Resource became a list");
        // Adding the same role again still leaves two entries.
        iam.addRolePrincipalExistingPolicy(POLICY, "arn:aws:iam::123456789012:role/second-role");
        assertEquals(2, defaultDocument().get("Statement").get(0).get("Resource").size(), "once only");
        iam.addRolePrincipalExistingPolicy(POLICY, "arn:aws:iam::123456789012:role/third-role");
        iam.addRolePrincipalExistingPolicy(POLICY, "arn:aws:iam::123456789012:role/fourth-role");
        List<String> versions = standIn.getControlPlanes().getPolicyVersionDocuments(POLICY);
        // Each entry is a version id, a space and the document, newest first. Four calls yield v2
        // to v5, so each call, the repeated one too, made a version; starting from v1, only before
        // the fourth were there more than three, so v1, listed last, was deleted before v5 became
        // the default.
        assertEquals(List.of("v5", "v4", "v3", "v2"), versions.stream().map(v -> v.split(" ")[0]).collect(Collectors.toList()),
                "past three versions the last listed one was deleted before the new default");
        assertEquals(4, defaultDocument().get("Statement").get(0).get("Resource").size());
    }

    private static JsonNode defaultDocument() throws Exception {
        // Entry 0 is taken as the newest version, and its JSON document follows the first space.
        String newest = standIn.getControlPlanes().getPolicyVersionDocuments(POLICY).get(0);
        return new ObjectMapper().readTree(newest.substring(newest.indexOf(' ') + 1));
    }

    @Test
    void callsInAnAssumedRoleSessionCarryItsCredentials() {
        String role = "arn:aws:iam::210987654321:role/deployer";
        try (AWSIAMAssumeRoleSession session = new AWSIAMAssumeRoleSession(role, "test-session")) {
            EMR.getEMRClient();
            assertEquals(role, standIn.getRoleOfAccessKeyId(standIn.getLastAccessKeyId()));
            // An inner session with a blank role is expected to leave the outer session's
            // credentials in use.
            try (AWSIAMAssumeRoleSession blank = new AWSIAMAssumeRoleSession("", "nothing")) {
                EMR.getEMRClient();
                assertEquals(role, standIn.getRoleOfAccessKeyId(standIn.getLastAccessKeyId()), "a blank role assumes nothing");
            }
        }
        // Once both sessions are closed, calls go back to the long-term key that AwsStandIn.start
        // set.
        EMR.getEMRClient();
        assertEquals("AKIDSTANDIN", standIn.getLastAccessKeyId());
    }

    @Test
    void dbInfraResourceInstancesReplicasAndEngine() {
        // The security group list is quoted because an unquoted comma would end the HOCON value;
        // the second replica sets only its instance count.
        DBInfraResource resource = BaseCoreEntity.fromConfig(ConfigFactory.parseString("{ dbClusterIdentifier = c1, noOfInstances = 2,"
                + " engine = aurora-postgresql, masterUsername = m, masterUserPassword = p, vpcSecurityGroupIds = \"sg1,sg2\","
                + " dBSubnetGroupName = sub, dbInfraReplicatedResources = [ { replicationAwsRegion = us-west-2, noOfInstances = 1,"
                + " vpcSecurityGroupIds = sg9, dBSubnetGroupName = sub9 }, { noOfInstances = 3 } ] }"), DBInfraResource.class);
        // Instance names are the cluster id, -instance- and a 1-based number up to noOfInstances.
        assertEquals(List.of("c1-instance-1", "c1-instance-2"), resource.getDBInstanceIdentifiersToCreate());
        List<String> toClear = resource.getDBInstanceIdentifiersToClear();
        // Names to clear run from noOfInstances plus one up to 15: with 2 instances that is
        // c1-instance-3 to c1-instance-15, 13 names.
        assertEquals(13, toClear.size());
        assertEquals("c1-instance-3", toClear.get(0));
        assertEquals("c1-instance-15", toClear.get(12));
        assertEquals(RDS.DBEngineEnum.AURORA_POSTGRESQL, resource.getEngineEnum());

        // A replica keeps the cluster id but takes its instance count, security groups and subnet
        // group from its own entry, and gets empty master credentials.
        DBInfraResource replica = resource.getReplicatedResourcesAsDbInfra().get(0);
        assertEquals(List.of("c1-instance-1"), replica.getDBInstanceIdentifiersToCreate());
        assertEquals("sg9", replica.getVpcSecurityGroupIds());
        assertEquals("sub9", replica.getdBSubnetGroupName());
        assertEquals("", replica.getMasterUsername() + replica.getMasterUserPassword());
        assertEquals("m", resource.getMasterUsername(), "the source keeps its credentials");

        // A round trip through toConfig keeps the cluster id, engine, instance count and the
        // replica counts in their order.
        DBInfraResource copy = BaseCoreEntity.fromConfig(resource.toConfig(), DBInfraResource.class);
        assertEquals("c1", copy.getDbClusterIdentifier());
        assertEquals(RDS.DBEngineEnum.AURORA_POSTGRESQL, copy.getEngineEnum());
        assertEquals(2, copy.getNoOfInstances());
        assertEquals(List.of(1, 3), copy.getDbInfraReplicatedResources().stream()
                .map(DBInfraResource.DBInfraReplicatedResource::getNoOfInstances).collect(Collectors.toList()));

        resource.setNoOfInstances(16);
        // Sixteen instances go past the 15 names and throw, as does an engine string with no
        // matching enum value.
        assertThrows(RuntimeException.class, resource::getDBInstanceIdentifiersToCreate);
        resource.setEngine("oracle");
        assertThrows(IllegalArgumentException.class, resource::getEngineEnum);
    }

    /**
     * Builds an in-memory Maven project with a jar artifact and the deployment.bucket property,
     * which supplies the artifact bucket name, and wraps it in MavenProjectSpec.
     */
    static ProjectSpec mavenProject(String version) {
        MavenProject project = new MavenProject();
        project.setGroupId("com.example");
        project.setArtifactId("app");
        project.setVersion(version);
        project.setArtifact(new DefaultArtifact("com.example", "app", version, "compile", "jar", null, new org.apache.maven.artifact.handler.DefaultArtifactHandler("jar")));
        project.getProperties().setProperty("deployment.bucket", "artifact-bucket");
        return new MavenProjectSpec(project);
    }

    @Test
    void projectLocationsForAReleaseAndASnapshot() {
        ProjectSpec release = mavenProject("1.2.3");
        // A release path is releases/, the group id with dots as slashes, the artifact id, the
        // version and the jar name; the SQL folder is that path without .jar plus /sql.
        assertEquals("releases/com/example/app/1.2.3/app-1.2.3.jar", release.getJarFileLocationOnS3());
        assertEquals("releases/com/example/app/1.2.3/app-1.2.3/sql", release.getSqlFolderLocationOnS3());
        // Giving a version changes only the jar name; the folder stays that of the project
        // version.
        assertEquals("releases/com/example/app/1.2.3/app-1.2.2.jar", release.getJarFileLocationOnS3("1.2.2"));
        assertEquals("artifact-bucket", release.getArtifactBucketName());
        // A -SNAPSHOT version goes under snapshots/ instead.
        assertEquals("snapshots/com/example/app/1.0-SNAPSHOT/app-1.0-SNAPSHOT.jar", mavenProject("1.0-SNAPSHOT").getJarFileLocationOnS3());
    }

    @Test
    void dataLakeDeploymentMapsTheEnvironmentAndItsParameters() {
        Properties properties = new Properties();
        properties.setProperty("Stage", "qa");
        DataLakeDeployment deployment = new DataLakeDeployment(mavenProject("1.2.3"), properties, "us-east-1");
        // Each property becomes one CloudFormation parameter, keyed by the property name.
        assertEquals("Stage", deployment.getCloudFormationParameters().iterator().next().getParameterKey());
        assertEquals("qa", deployment.getCloudFormationParameters().iterator().next().getParameterValue());
        // With only these inputs the stack name is the artifact id and a dash with nothing after
        // it.
        assertEquals("app-", deployment.getCloudFormationStackName());
        // localenv maps to dev, while prod and stg are kept as given.
        deployment.setEnvironment("localenv");
        assertEquals("dev", deployment.getEnvironment());
        deployment.setEnvironment("prod");
        assertEquals("prod", deployment.getEnvironment());
        deployment.setEnvironment("stg");
        assertEquals("stg", deployment.getEnvironment());
        // The long constructor, given these values, also reports dev.
        assertTrue(new DataLakeDeployment("s", "t", "app", "dev", "oc", "p", "1", "2", "a1", "a2", "tc", "us-east-1", "u", "h",
                "qa", "pol", "1.0", null, null, null, null, null, null, null).getEnvironment().equals("dev"));
    }
}
