/*
 * Abstract description of a buildable project: subclasses supply identity, build and bucket
 * values, and this class derives S3 keys for the jar or sql folder from them. Every public
 * location method funnels into the private two-argument getLocationOnS3, which builds a key only
 * for the "java8" application type.
 */
package com.obnero.aws.deployer;

public abstract class ProjectSpec {
    public abstract String getApplicationType();

    public abstract String getHandler();

    public abstract String getName();

    public abstract String getVersion();

    public abstract String getArtifactId();

    public abstract String getBuildDirectory();

    public abstract String getBuildFinalName();

    public abstract String getPackaging();

    public abstract String getArtifactBucketName();

    public abstract String getConfigBucketName();

    public abstract String getGroupId();

    public abstract String getBaseVersion();

    public String getJarFileLocationOnS3() {
        String extension = ".jar";
        return getLocationOnS3(extension);
    }

    /**
     * The given version replaces only the version in the file name; the directory part still uses
     * getBaseVersion.
     */
    public String getJarFileLocationOnS3(String version) {
        String extension = ".jar";
        return getLocationOnS3(extension, version);
    }

    private String getLocationOnS3(String extension) {
        return getLocationOnS3(extension, getVersion());
    }

    // Builds a Maven-repository-style key, prefixed with snapshots/ or releases/
    private String getLocationOnS3(String extension, String version) {
        // Stays null for any application type other than "java8", including "dotnetcore2.0", whose
        // branch assigns nothing.
        String bucketKey = null;
        if (getApplicationType().equals("java8")) {
            // For group a.b, artifact app, base version 1.0, version 1.0 and extension .jar, the
            // key is a, b, app, 1.0 and app-1.0.jar joined by Deployment.seperator, then prefixed
            // with releases/.
            bucketKey = getGroupId().replace(".", Deployment.seperator) + Deployment.seperator + getArtifactId()
                    + Deployment.seperator + getBaseVersion() + Deployment.seperator
                    + getArtifactId() + "-" + version + extension;
            if(getBaseVersion().contains("SNAPSHOT"))
                bucketKey = "snapshots/" + bucketKey;
            else
                bucketKey = "releases/" + bucketKey;
        }
        else if (getApplicationType().equals("dotnetcore2.0")) {

        }

        return bucketKey;
    }

    /**
     * Appends a literal "/sql" where the jar name would take ".jar", so the folder key ends with
     * app-1.0/sql for artifact app and version 1.0.
     */
    public String getSqlFolderLocationOnS3() {
        String extension = "/sql";
        return getLocationOnS3(extension);
    }
}
