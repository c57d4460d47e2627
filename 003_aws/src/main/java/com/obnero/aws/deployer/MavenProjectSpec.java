/*
 * Adapts a MavenProject to ProjectSpec by reading name, version, ids, packaging and build paths
 * from the Maven model. The bucket names come from the project properties. Application type and
 * handler are fixed strings, so ProjectSpec's S3 key logic always takes its java8 branch for this
 * spec.
 */
package com.obnero.aws.deployer;

import org.apache.maven.project.MavenProject;

public class MavenProjectSpec extends ProjectSpec {
    private final MavenProject mavenProject;
    /**
     * Looked up in the project's properties map; if the property is absent, the bucket getters
     * return null.
     */
    private static final String deploymentBucketPropertyName = "deployment.bucket";
    private static final String configBucketPropertyName = "config.bucket";

    public MavenProjectSpec(MavenProject mavenProject) {
        this.mavenProject = mavenProject;
    }

    @Override
    public String getApplicationType() {
        return "java8";
    }

    @Override
    public String getHandler() {
        return "com.obnero.aws.handler";
    }

    @Override
    public String getName() {
        return mavenProject.getName();
    }

    @Override
    public String getVersion() {
        return mavenProject.getVersion();
    }

    @Override
    public String getArtifactId() {
        return mavenProject.getArtifactId();
    }

    @Override
    public String getBuildDirectory() {
        return mavenProject.getBuild().getDirectory();
    }

    @Override
    public String getBuildFinalName() {
        return mavenProject.getBuild().getFinalName();
    }

    @Override
    public String getPackaging() {
        return mavenProject.getPackaging();
    }

    @Override
    public String getArtifactBucketName() {
        return mavenProject.getProperties().getProperty(deploymentBucketPropertyName);
    }

    @Override
    public String getConfigBucketName() {
        return mavenProject.getProperties().getProperty(configBucketPropertyName);
    }

    @Override
    public String getGroupId() {
        return mavenProject.getGroupId();
    }

    /**
     * Read from the project's artifact, not the project version; for snapshots it keeps the
     * SNAPSHOT marker that ProjectSpec checks to choose the snapshots/ prefix.
     */
    @Override
    public String getBaseVersion() {
        return mavenProject.getArtifact().getBaseVersion();
    }
}
