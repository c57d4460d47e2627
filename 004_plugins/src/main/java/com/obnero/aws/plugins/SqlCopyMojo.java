/*
 * Maven goal, bound by default to the deploy phase and requiring online mode, that uploads a local
 * SQL folder to S3. It builds a project spec from the Maven project to find the S3 destination
 * path. The bucket is the configured one, or else the project's artifact bucket. A false result or
 * any exception from the upload ends the build with a MojoExecutionException.
 */
package com.obnero.aws.plugins;

import com.obnero.aws.deployer.MavenProjectSpec;
import com.obnero.aws.deployer.ProjectSpec;
import com.obnero.aws.s3.S3FileHelper;

import java.io.File;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

@Mojo(name = "deploy", defaultPhase = LifecyclePhase.DEPLOY, requiresOnline = true)
public class SqlCopyMojo extends AbstractMojo {

    @Parameter(property = "sql-copy.source", required = true)
    public File sqlSourceFolder;

    @Parameter(property = "sql-upload.bucketName", required = false)
    public String sqlBucketName;

    @Parameter(defaultValue = "${project}", readonly = true, required = true)
    public MavenProject mavenProject;

    public void execute() throws MojoExecutionException {
        ProjectSpec project = new MavenProjectSpec(mavenProject);
        String destination = project.getSqlFolderLocationOnS3();

        // A null or empty bucket parameter both fall back, so setting it to an empty string still
        // uses the artifact bucket.
        String bucketName = sqlBucketName != null && !sqlBucketName.isEmpty() ? sqlBucketName : project.getArtifactBucketName();

        try {
            boolean success = S3FileHelper.upload(bucketName, destination, true, sqlSourceFolder);
            // This exception is thrown inside the try, so the catch below also handles it and
            // rethrows one with the same message.
            if(!success) {
                throw new MojoExecutionException(String.format("Error uploading the file from %s to path %s in bucket %s", sqlSourceFolder, destination, bucketName));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new MojoExecutionException(String.format("Error uploading the file from %s to path %s in bucket %s", sqlSourceFolder, destination, bucketName));
        }
    }
}
