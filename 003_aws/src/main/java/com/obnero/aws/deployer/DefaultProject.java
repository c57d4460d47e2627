/*
 * A ProjectSpec whose accessors all return null except getBuildDirectory, which throws
 * NotImplementedException saying it serves only for deploying an existing build from S3.
 */
package com.obnero.aws.deployer;

import org.apache.commons.lang3.NotImplementedException;

public class DefaultProject extends ProjectSpec {
    /**
     * Because this returns null, ProjectSpec's S3 location methods throw NullPointerException at
     * their getApplicationType().equals check, and DataLakeDeployment's stack name fails on the
     * null artifact id.
     */
    @Override
    public String getApplicationType() {
        return null;
    }

    @Override
    public String getHandler() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getVersion() {
        return null;
    }

    @Override
    public String getArtifactId() {
        return null;
    }

    @Override
    public String getBuildDirectory() {
        throw new NotImplementedException("This class should be used only for deployment of an existing build from S3.");
    }

    @Override
    public String getBuildFinalName() {
        return null;
    }

    @Override
    public String getPackaging() {
        return null;
    }

    @Override
    public String getArtifactBucketName() {
        return null;
    }

    @Override
    public String getConfigBucketName() {
        return null;
    }

    @Override
    public String getGroupId() {
        return null;
    }

    @Override
    public String getBaseVersion() {
        return null;
    }
}
