/*
 * Holds the settings for one deployment as mutable fields with getters and setters, and turns a
 * project spec plus a Properties map into CloudFormation stack inputs. The short constructor sets
 * only the project, properties and region, which feed getApplicationType, getHandler, the stack
 * name and the parameter list. The long constructor sets every other field and leaves project and
 * properties null. So after the long constructor, setProject and setProperties must be called
 * before those four methods, or they throw NullPointerException. The long constructor and
 * setEnvironment normalize environment values the same way.
 */
package com.obnero.aws.deployer;

import com.amazonaws.services.cloudformation.model.Parameter;
import com.obnero.aws.tools.ServiceCatalogProvisionEnv;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

public class DataLakeDeployment extends Deployment
{
    /**
     * These fields have no access modifier, so classes in the same package can read and write them
     * directly, bypassing the setters and the environment mapping.
     */
    String saasAccountAlias;
    String tenantAccountAlias;
    String appCode;
    String environment;
    String opticloudEnv;
    String projectCode;
    String tenantAccountId;
    String saasAccountId;
    String saasAccountArn;
    String tenantAccountArn;
    String tenantCode;
    String stage;
    String opticloudAuthHeader;
    String baseUrlOpticloudStatusCheck;
    String policyName;
    String productVersion;

    /**
     * Set only by the short constructor or the setters; project and properties are read on every
     * call to the CloudFormation and project-delegating methods.
     */
    protected ProjectSpec project;
    protected Properties properties;
    protected String region;
    String cognitoClientId;
    String cognitoUsername;
    String cognitoPassword;
    String saasVpcId;
    String saasSubnetId;
    String tenantVpcId;
    String tenantSubnetId;

    public String getSaasVpcId() {
        return saasVpcId;
    }

    public void setSaasVpcId(String saasVpcId) {
        this.saasVpcId = saasVpcId;
    }

    public String getSaasSubnetId() {
        return saasSubnetId;
    }
    public void setSaasSubnetId(String saasSubnetId) {
        this.saasSubnetId = saasSubnetId;
    }
    public String getTenantVpcId() {
        return tenantVpcId;
    }
    public void setTenantVpcId(String tenantVpcId) {
        this.tenantVpcId = tenantVpcId;
    }
    public String getTenantSubnetId() {
        return tenantSubnetId;
    }
    public void setTenantSubnetId(String tenantSubnetId) {
        this.tenantSubnetId = tenantSubnetId;
    }

    public String getCognitoClientId()
    {
        return cognitoClientId;
    }

    public void setCognitoClientId(String cognitoClientId)
    {
        this.cognitoClientId = cognitoClientId;
    }

    public String getCognitoUsername()
    {
        return cognitoUsername;
    }

    public void setCognitoUsername(String cognitoUsername)
    {
        this.cognitoUsername = cognitoUsername;
    }

    public String getCognitoPassword()
    {
        return cognitoPassword;
    }

    public void setCognitoPassword(String cognitoPassword)
    {
        this.cognitoPassword = cognitoPassword;
    }


    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    /**
     * Delegates to the project spec, so it needs a non-null project; with MavenProjectSpec it
     * always returns "java8", with DefaultProject null.
     */
    public String getApplicationType() {
        return this.project.getApplicationType();
    }

    public String getHandler() {
        return this.project.getHandler();
    }




    /**
     * Every field besides project, properties and region stays null, including environment, so
     * getEnvironment returns null until setEnvironment is called.
     */
    public DataLakeDeployment(ProjectSpec projectSpec, Properties properties, String region) {
        this.project = projectSpec;
        this.properties = properties;
        this.region = region;
    }

    /**
     * Environment must be non-null, because equals is called on it before any other check; project
     * and properties stay null after this constructor.
     */
    public DataLakeDeployment(String saasAccountAlias, String tenantAccountAlias, String appCode, String environment, String opticloudEnv,
                              String projectCode, String tenantAccountId, String saasAccountId, String saasAccountArn, String tenantAccountArn, String tenantCode,
                              String region, String baseUrlOpticloudStatusCheck, String opticloudAuthHeader, String stage, String policyName,
                              String productVersion, String cognitoClientId, String cognitoUsername, String cognitoPassword, String saasVpcId, String saasSubnetId,
                              String tenantVpcId, String tenantSubnetId)
    {
        this.saasAccountAlias = saasAccountAlias;
        this.tenantAccountAlias = tenantAccountAlias;
        this.appCode= appCode;
        // "localenv" and "dev" both map to the dev provisioning environment
        if(environment.equals("localenv")||environment.equals("dev"))
        	this.environment = ServiceCatalogProvisionEnv.dev.toString();
        else if(environment.equals("prod"))
        	this.environment = ServiceCatalogProvisionEnv.prod.toString();
        else
        	this.environment = environment;
        this.opticloudEnv = opticloudEnv;
        this.projectCode = projectCode;
        this.tenantAccountId = tenantAccountId;
        this.saasAccountId = saasAccountId;
        this.saasAccountArn = saasAccountArn;
        this.tenantAccountArn = tenantAccountArn;
        this.tenantCode = tenantCode;
        this.region = region;
        this.baseUrlOpticloudStatusCheck = baseUrlOpticloudStatusCheck;
        this.opticloudAuthHeader = opticloudAuthHeader;
        this.stage = stage;
        this.policyName= policyName;
        this.productVersion = productVersion;
        this.cognitoClientId = cognitoClientId;
        this.cognitoUsername = cognitoUsername;
        this.cognitoPassword = cognitoPassword;
        this.saasSubnetId = saasSubnetId;
        this.saasVpcId = saasVpcId;
        this.tenantVpcId = tenantVpcId;
        this.tenantSubnetId = tenantSubnetId;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public String getTenantAccountId() {
        return tenantAccountId;
    }

    public void setTenantAccountId(String tenantAccountId) {
        this.tenantAccountId = tenantAccountId;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    /**
     * Does nothing here; no parameters are added or defaulted.
     */
    protected void setDefaultParameters() {

    }

    public Properties getProperties() {
        return properties;
    }

    public String getRegion() {
        return region;
    }

    /**
     * Dots in the artifact id become hyphens and a trailing hyphen is added, so "my.data.lake"
     * gives "my-data-lake-"; a null artifact id, as DefaultProject returns, throws
     * NullPointerException.
     */
    public String getCloudFormationStackName() {
    	return project.getArtifactId().replace(".", "-") + "-";
    }

    /**
     * Builds a fresh list on each call, one parameter per property, so empty properties give an
     * empty list. Both casts require String keys and values, or a ClassCastException is thrown.
     * The order follows the Properties hash table, not insertion order, and default properties are
     * not included because entrySet covers only the table's own entries.
     */
    public Collection<Parameter> getCloudFormationParameters() {
        Collection<Parameter> parameters = new ArrayList<>();
        for (Map.Entry<Object, Object> e : this.properties.entrySet()) {
            parameters.add(new Parameter()
                    .withParameterKey((String)e.getKey())
                    .withParameterValue((String)e.getValue()));
        }
        return parameters;
    }

    public String getEnvironment() { return environment; }

    /**
     * Applies the same mapping as the long constructor: "localenv" and "dev" become dev, "prod"
     * becomes prod, anything else is kept; a null argument throws NullPointerException.
     */
    public void setEnvironment(String environment) {

    	if(environment.equals("localenv")||environment.equals("dev"))
        	this.environment = ServiceCatalogProvisionEnv.dev.toString();
        else if(environment.equals("prod"))
        	this.environment = ServiceCatalogProvisionEnv.prod.toString();
        else
        	this.environment = environment;
	}

    public String getOpticloudEnv() {
        return opticloudEnv;
    }

    public void setOpticloudEnv(String opticloudEnv) {
        this.opticloudEnv = opticloudEnv;
    }

    public String getProjectCode() {
        return projectCode;
    }

    public void setProjectCode(String projectCode) {
        this.projectCode = projectCode;
    }

    public String getSaasAccountId() {
        return saasAccountId;
    }

    public void setSaasAccountId(String saasAccountId) {
        this.saasAccountId = saasAccountId;
    }

    public ProjectSpec getProject() {
        return project;
    }

    /**
     * Replaces the spec that getApplicationType, getHandler and getCloudFormationStackName read on
     * their next call.
     */
    public void setProject(ProjectSpec project) {
        this.project = project;
    }

    /**
     * Stores the reference as given, so later changes to that Properties object show up in
     * getCloudFormationParameters.
     */
    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public String getOpticloudAuthHeader() {
        return opticloudAuthHeader;
    }

    public void setOpticloudAuthHeader(String opticloudAuthHeader) {
        this.opticloudAuthHeader = opticloudAuthHeader;
    }

    public String getBaseUrlOpticloudStatusCheck() {
        return baseUrlOpticloudStatusCheck;
    }

    public void setBaseUrlOpticloudStatusCheck(String baseUrlOpticloudStatusCheck) {
        this.baseUrlOpticloudStatusCheck = baseUrlOpticloudStatusCheck;
    }

    public String getSaasAccountArn() {
        return saasAccountArn;
    }

    public void setSaasAccountArn(String saasAccountArn) {
        this.saasAccountArn = saasAccountArn;
    }

    public String getTenantAccountArn() {
        return tenantAccountArn;
    }

    public void setTenantAccountArn(String tenantAccountArn) {
        this.tenantAccountArn = tenantAccountArn;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getSaasAccountAlias() {
        return saasAccountAlias;
    }

    public void setSaasAccountAlias(String saasAccountAlias) {
        this.saasAccountAlias = saasAccountAlias;
    }

    public String getTenantAccountAlias() {
        return tenantAccountAlias;
    }

    public void setTenantAccountAlias(String tenantAccountAlias) {
        this.tenantAccountAlias = tenantAccountAlias;
    }
}
