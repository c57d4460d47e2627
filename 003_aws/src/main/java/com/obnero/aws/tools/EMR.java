/*
 * Starts an EMR cluster running Spark, then queues a shell step on it that downloads a jar from S3
 * and runs a server class from it. main drives the flow. getEMRClient builds and checks the
 * client. startOrGetExistingCluster submits a cluster request and returns its id.
 * runSparkZSExecutor passes that id to executeShellScriptOnCluster, which wraps a bash command
 * line in a command-runner step. The cluster id is the only state passed between these calls, so
 * the cluster must be requested before any step is added.
 */
package com.obnero.aws.tools;

import com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduce;
import com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduceClientBuilder;
import com.amazonaws.services.elasticmapreduce.model.ActionOnFailure;
import com.amazonaws.services.elasticmapreduce.model.AddJobFlowStepsRequest;
import com.amazonaws.services.elasticmapreduce.model.AddJobFlowStepsResult;
import com.amazonaws.services.elasticmapreduce.model.Application;
import com.amazonaws.services.elasticmapreduce.model.HadoopJarStepConfig;
import com.amazonaws.services.elasticmapreduce.model.JobFlowInstancesConfig;
import com.amazonaws.services.elasticmapreduce.model.ListClustersResult;
import com.amazonaws.services.elasticmapreduce.model.ListStepsRequest;
import com.amazonaws.services.elasticmapreduce.model.ListStepsResult;
import com.amazonaws.services.elasticmapreduce.model.RunJobFlowRequest;
import com.amazonaws.services.elasticmapreduce.model.RunJobFlowResult;
import com.amazonaws.services.elasticmapreduce.model.StepConfig;
import com.amazonaws.services.elasticmapreduce.util.StepFactory;
import com.obnero.aws.auth.ZSDefaultAWSCredentialsProviderChain;

public class EMR extends AWSTools {

    /**
     * Builds a new client on every call with the SDK's standard builder. The region comes from the
     * builder's default lookup and the credentials from ZSDefaultAWSCredentialsProviderChain.
     */
    public static AmazonElasticMapReduce getEMRClient() {

        AmazonElasticMapReduce emr = AmazonElasticMapReduceClientBuilder
                .standard()
                .withCredentials(new ZSDefaultAWSCredentialsProviderChain())
                .build();

        //A quick call to validate it works but will fail on if credentials are incorrect.
        emr.listClusters();

        return emr;
    }

    public static void main(String... args) {


        AmazonElasticMapReduce emr = getEMRClient();

        // Each run submits a new cluster request. The returned id is what the executor step and
        // the step listing below are bound to.
        String runningClusterId = startOrGetExistingCluster(emr);

        ListClustersResult result = emr.listClusters();


        runSparkZSExecutor(runningClusterId, emr);

        //Get flow status
        ListStepsRequest listStepsRequest = new ListStepsRequest();
        listStepsRequest.setClusterId(runningClusterId);
        ListStepsResult listStepsResult = emr.listSteps(listStepsRequest);


    }





    /**
     * Runs scriptToRun as a single bash -c argument through command-runner.jar, so bash, not EMR,
     * splits it on semicolons; the step args end up as bash, -c, scriptToRun. TERMINATE_JOB_FLOW
     * means a failing script shuts the whole cluster down.
     */
    private static AddJobFlowStepsResult executeShellScriptOnCluster(String runningClusterId, AmazonElasticMapReduce emr, String scriptToRun,  String scriptName) {
        HadoopJarStepConfig scriptRunnerStepConfig = new HadoopJarStepConfig()
                .withJar("command-runner.jar").withArgs("bash")
                .withArgs("-c")
                .withArgs(scriptToRun);

        StepConfig scriptRunnerStep = new StepConfig()
                .withName(scriptName)
                .withActionOnFailure(ActionOnFailure.TERMINATE_JOB_FLOW)
                .withHadoopJarStep(scriptRunnerStepConfig);


        AddJobFlowStepsRequest request = new AddJobFlowStepsRequest()
                .withJobFlowId(runningClusterId)
                .withSteps(scriptRunnerStep);

        return emr.addJobFlowSteps(request);
    }

    private static AddJobFlowStepsResult runSparkZSExecutor(String runningClusterId, AmazonElasticMapReduce emr) {

        // Uses SPARK_HOME_HOME when it is set and non-empty, and otherwise falls back to
        // /usr/lib/spark.
        String setUpSparkHomeScript = "export SPARK_HOME=${SPARK_HOME_HOME:-/usr/lib/spark}";
        String copyJarFileScript    = "aws s3 cp s3://packages.example/releases/com/obnero/spark/spark-zs-executor/7.0.0.1/spark-zs-executor-7.0.0.1.jar .";

        String executeJarFile       = "java -cp ./spark-zs-executor-7.0.0.1.jar com.obnero.spark.executor.SparkZSJettyServer";
        // Joined with semicolons, the three commands run in order whether or not the one before
        // succeeded. The java command stays in the foreground, so the step keeps running for as
        // long as that server process does.
        String runSparkZSScript     = String.join(";", setUpSparkHomeScript, copyJarFileScript, executeJarFile);
        String scriptName           = "Spark ZS Executor Install";


        AddJobFlowStepsResult stepResponse = executeShellScriptOnCluster(runningClusterId, emr, runSparkZSScript 	, scriptName);

        return stepResponse;
    }


    /**
     * Always sends a new RunJobFlow request and never searches for a running cluster. The
     * debugging step is the cluster's first step.
     */
    private static String startOrGetExistingCluster(AmazonElasticMapReduce emr) {
        StepFactory stepFactory = new StepFactory();

        StepConfig enabledebugging = new StepConfig()
                .withName("Enable debugging")
                .withActionOnFailure("TERMINATE_JOB_FLOW")
                .withHadoopJarStep(stepFactory.newEnableDebuggingStep());

        Application hive = new Application().withName("Hive");
        Application spark = new Application().withName("Spark");

        // withKeepJobFlowAliveWhenNoSteps(true) keeps the cluster up after the debugging step
        // ends, which the executor step that main adds later relies on; withInstanceCount(1) asks
        // for a single instance. The log URI, roles, subnet, security group and key pair named
        // here must already exist in the account.
        RunJobFlowRequest request = new RunJobFlowRequest()
                .withName("Spark ZS Cluster 2")
                .withReleaseLabel("emr-5.13.0")
                .withSteps(enabledebugging)
                .withApplications(spark)
                .withLogUri("s3://packages.example/elasticmapreduce/")
                .withServiceRole("EMR_DefaultRole")
                .withJobFlowRole("EMR_EC2_DefaultRole")
                .withInstances(new JobFlowInstancesConfig()
                        .withEc2SubnetId("subnet-dd2ba9f2")
                        .withEmrManagedMasterSecurityGroup("sg-a16c0cd6")
                        .withEmrManagedSlaveSecurityGroup("sg-a16c0cd6")
                        .withEc2KeyName("EmrKeyPair")
                        .withInstanceCount(1)

                        .withKeepJobFlowAliveWhenNoSteps(true)
                        .withMasterInstanceType("m1.medium")

                        .withSlaveInstanceType("m1.medium"));

        RunJobFlowResult result = emr.runJobFlow(request);
        // This job flow id is the cluster id that main passes to the step calls.
        String jobFlowId = result.getJobFlowId();
        return jobFlowId;
    }

}
