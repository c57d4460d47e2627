/*
 * Abstract description of a deployment: subclasses supply the region, stage and project, while the
 * certificate ARN and custom domain name are plain optional fields with setters.
 */
package com.obnero.aws.deployer;

/**
 * What the deployer tools read of a deployment
 */
public abstract class Deployment {
    public static final String seperator = "/";

    /**
     * Null unless set; ApiGateway maps a custom domain only when both this and the domain name are
     * non-empty.
     */
    private String certificateArn;
    private String customDomainName;

    public abstract String getRegion();

    public abstract String getStage();

    public abstract ProjectSpec getProject();

    public String getCertificateArn() {
        return certificateArn;
    }

    public void setCertificateArn(String certificateArn) {
        this.certificateArn = certificateArn;
    }

    public String getCustomDomainName() {
        return customDomainName;
    }

    public void setCustomDomainName(String customDomainName) {
        this.customDomainName = customDomainName;
    }
}
