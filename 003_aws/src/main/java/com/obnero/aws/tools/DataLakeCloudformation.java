/*
 * Drives AWS Service Catalog to provision or update one of three EMR-related products for a
 * deployment, then passes the resulting provisioned product id to an HTTP status check. Callers
 * run a search method first, which picks the product id by exact name and records
 * emrPrerequisiteType and provisionedProductName on the instance. describeProductViaServiceCatalog
 * then picks the provisioning artifact whose name matches the deployment's product version, builds
 * the parameter map and records accountId. createOrUpdateServiceCatlogProduct finally checks by
 * name whether a provisioned product exists and provisions or updates it. Those three instance
 * fields are shared state, so call order matters and a reused instance keeps values from earlier
 * calls.
 */
package com.obnero.aws.tools;

import com.amazonaws.services.servicecatalog.AWSServiceCatalog;
import com.amazonaws.services.servicecatalog.AWSServiceCatalogClientBuilder;
import com.amazonaws.services.servicecatalog.model.DescribeProductRequest;
import com.amazonaws.services.servicecatalog.model.DescribeProductResult;
import com.amazonaws.services.servicecatalog.model.DescribeProvisionedProductRequest;
import com.amazonaws.services.servicecatalog.model.DescribeProvisionedProductResult;
import com.amazonaws.services.servicecatalog.model.ProductViewSummary;
import com.amazonaws.services.servicecatalog.model.ProvisionProductRequest;
import com.amazonaws.services.servicecatalog.model.ProvisionProductResult;
import com.amazonaws.services.servicecatalog.model.ProvisionedProductAttribute;
import com.amazonaws.services.servicecatalog.model.ProvisionedProductStatus;
import com.amazonaws.services.servicecatalog.model.ProvisioningArtifact;
import com.amazonaws.services.servicecatalog.model.ProvisioningParameter;
import com.amazonaws.services.servicecatalog.model.RecordDetail;
import com.amazonaws.services.servicecatalog.model.SearchProductsRequest;
import com.amazonaws.services.servicecatalog.model.SearchProductsResult;
import com.amazonaws.services.servicecatalog.model.SearchProvisionedProductsRequest;
import com.amazonaws.services.servicecatalog.model.SearchProvisionedProductsResult;
import com.amazonaws.services.servicecatalog.model.UpdateProvisionedProductRequest;
import com.amazonaws.services.servicecatalog.model.UpdateProvisionedProductResult;
import com.amazonaws.services.servicecatalog.model.UpdateProvisioningParameter;
import com.obnero.aws.auth.AWSIAMAssumeRoleSession;
import com.obnero.aws.auth.ZSDefaultAWSCredentialsProviderChain;
import com.obnero.aws.deployer.DataLakeDeployment;
import com.obnero.aws.tools.util.OptiCloudHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class is wrapper class over Service Catalog API provided by AWS
 * 
 * Below are steps incorporated in this class : 
 * Step 1 :	 searchProductViaServiceCatalog ( Search Product Id via Service Catalog )
 * Step 2 :	 describeProductViaServiceCatalog ( Describe Product Id via Service Catalog )
 * Step 3 :	 createOrUpdateServiceCatlogProduct ( Creates or Updates the Product via Service Catalog
 */
public class DataLakeCloudformation extends AWSTools {

  /**
   * Source of every code, account id, alias, region, product version, URL and auth header used
   * here; the region is read only when the client is first built.
   */
  protected DataLakeDeployment          deployment;
  /**
   * Built lazily by getServiceCatalogClient and then reused for the life of this object.
   */
  private AWSServiceCatalog             serviceCatalogClient;

  /**
   * Set by a search method on a match, then read by describeProductViaServiceCatalog and
   * isServiceCatalogProductPresent, so a search must succeed before either runs.
   */
  String                                provisionedProductName;
  /**
   * Set by describeProductViaServiceCatalog to the SaaS or tenant account id and passed to the
   * status check after create or update.
   */
  String                                accountId;
  /**
   * Holds one of the three product-name constants after a search match; it prefixes the
   * provisioned product name and steers the parameter choice in describeProductViaServiceCatalog.
   */
  String emrPrerequisiteType;

  // Service Catalog Product for emr prereq for saas account
  static final String                            EMR_PREREQUISITE_SAAS_PRODUCT  = "emr-prerequisites-saas";
  // Service Catalog Product for emr prereq for tenant account
  static final String                            EMR_PREREQUISITE_TENANT_PRODUCT= "emr-prerequisites-tenant";
  //Service Catalog Product provided via cfn to create launch role
  static final String                            EMR_LAUNCH_ROLE_PRODUCT = "emr-launch-role";
  
  // Modules LOGS
  private static final Logger                      log4jLog       = Logger.getLogger(DataLakeCloudformation.class);

  /**
   * Only stores the deployment; no AWS call or client creation happens until a method runs.
   */
  public DataLakeCloudformation(DataLakeDeployment deployment) {
    this.deployment = deployment;
  }

  /*
   * This method searches product via Service Catalog and extracts Product ID provided as part of search result
   */
  public DataLakeServiceCatalogSearchProductOutput searchProductForEmarLaunchRoleViaServiceCatalog(String assumeCloudRole) throws Exception {
	    // The session variable is never read; the resource only wraps the block and is closed when
	    // it exits, on success or on exception.
	    try (AWSIAMAssumeRoleSession awsiamAssumeRoleSession = new AWSIAMAssumeRoleSession(assumeCloudRole,"DeploymentFrameworkSession-subscribe")) {
	      
    		SearchProductsRequest searchProdRequest = new SearchProductsRequest();
    		// An empty request with no page token, so only the product summaries in this one
    		// response are scanned.
    		SearchProductsResult searchResultServiceCatalog = getServiceCatalogClient().searchProducts(searchProdRequest);
    		List<ProductViewSummary> listProductViews = searchResultServiceCatalog.getProductViewSummaries();
    		
    		// Stays null if no view is named emr-launch-role; the caller then gets an output with
    		// a null id, which describeProductViaServiceCatalog rejects.
    		String productId = null;
    		for (ProductViewSummary productView : listProductViews) {
    			if(productView.getName().equals(EMR_LAUNCH_ROLE_PRODUCT)) {
    				productId = productView.getProductId();
    				// Must be assigned before generateProvisionedProductName runs, because that
    				// method reads it as the name prefix.
    				emrPrerequisiteType = EMR_LAUNCH_ROLE_PRODUCT;
    				//Generate provisioned product name 
    				provisionedProductName=generateProvisionedProductName();
    				// Stops at the first exact, case-sensitive name match, so any later product
    				// with the same name is ignored.
    				break;
    			}
    		}
    		DataLakeServiceCatalogSearchProductOutput searchOutput = new DataLakeServiceCatalogSearchProductOutput();
	        searchOutput.setProductId(productId);
	        return searchOutput;
    	}catch (Exception e) {
	      // Any failure, from the session or the SDK call, is printed and rethrown unchecked, so
	      // callers see a RuntimeException wrapping the cause.
	      System.out.println("Error while executing the command: " + e);
	      e.printStackTrace();
	      throw new RuntimeException(e);
	    }
  }
  
  /*
   * This method searches product via Service Catalog and extracts Product ID from search result
   */
  public DataLakeServiceCatalogSearchProductOutput searchProductViaServiceCatalog(boolean forSaaSAccountToProvision,String assumeCloudRole) throws Exception {
	
    // Same flow as the launch-role search, except the flag decides which product name counts as a
    // match.
    try (AWSIAMAssumeRoleSession awsiamAssumeRoleSession = new AWSIAMAssumeRoleSession(assumeCloudRole,"DeploymentFrameworkSession-subscribe")) {
    	
		SearchProductsRequest searchProdRequest = new SearchProductsRequest();
		SearchProductsResult searchResultServiceCatalog = getServiceCatalogClient().searchProducts(searchProdRequest);
		List<ProductViewSummary> listProductViews = searchResultServiceCatalog.getProductViewSummaries();
		
		String productId = null;
		for (ProductViewSummary productView : listProductViews) {
			// With the flag true only emr-prerequisites-saas can match; with it false only
			// emr-prerequisites-tenant can, through the check below.
			if(forSaaSAccountToProvision && productView.getName().equals(EMR_PREREQUISITE_SAAS_PRODUCT)) {
				productId = productView.getProductId();
				emrPrerequisiteType = EMR_PREREQUISITE_SAAS_PRODUCT;
				//Generate provisioned product name 
				provisionedProductName=generateProvisionedProductName();
				break;
			}
			if(!forSaaSAccountToProvision && productView.getName().equals(EMR_PREREQUISITE_TENANT_PRODUCT)) {
				productId = productView.getProductId();
				emrPrerequisiteType = EMR_PREREQUISITE_TENANT_PRODUCT;
				//Generate provisioned product name 
				provisionedProductName=generateProvisionedProductName();
				break;
			}
		}
		DataLakeServiceCatalogSearchProductOutput searchOutput = new DataLakeServiceCatalogSearchProductOutput();
        searchOutput.setProductId(productId);
        return searchOutput;
    	}catch (Exception e) {
      System.out.println("Error while executing the command: " + e);
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  /**
   * Joins type, app code, tenant code and environment with hyphens; for example type
   * emr-prerequisites-tenant, app code abc, tenant t1 and environment dev give
   * emr-prerequisites-tenant-abc-t1-dev, and a null part appears as the text null.
   */
  private String generateProvisionedProductName() { 
	  System.out.println("emrPrerequisiteType value : "+emrPrerequisiteType);
	  System.out.println("appCode value : "+deployment.getAppCode());
	  System.out.println("TenantCode value : "+deployment.getTenantCode());
	  System.out.println("Opticloud value : "+deployment.getOpticloudEnv());
	  String opticloudProvisionedProductName = (emrPrerequisiteType+"-"+deployment.getAppCode()+"-"+deployment.getTenantCode()+"-"+deployment.getOpticloudEnv());
	  System.out.println("Opticloud provisioned product name is :: "+opticloudProvisionedProductName);
	  return opticloudProvisionedProductName;
}

/*
   * This creates the provisioned product if it is not present, otherwise updates it
   */
  public String createOrUpdateServiceCatlogProduct(DataLakeServiceCatalogDescribeProductOutput describeAPIResult,String assumeCloudRole) throws Exception {
	  
	  String  moduleOutput;
	  // The existence check compares provisioned product names, so a changed app code, tenant code
	  // or environment leads to a new provision under a new name rather than an update.
	  if (!isServiceCatalogProductPresent(describeAPIResult,assumeCloudRole)) {
	       moduleOutput = createServiceCatalogProduct(describeAPIResult,assumeCloudRole);
	    } else {
	       moduleOutput = updateServiceCatalogProduct(describeAPIResult,assumeCloudRole);
	    }
	  return moduleOutput;
  
  }
  
  /*
   * This method describes product via Service Catalog API and extract provisioning artifact id and sets all the provisioning
   * params required for provisioning product through Service Catalog
   */
  public DataLakeServiceCatalogDescribeProductOutput describeProductViaServiceCatalog(DataLakeServiceCatalogSearchProductOutput searchAPIResult,boolean forSaaSAccountToProvision, String saasWriterRoleasText,String assumeCloudRole) throws Exception {
    try (AWSIAMAssumeRoleSession awsiamAssumeRoleSession = new AWSIAMAssumeRoleSession(assumeCloudRole,"DeploymentFrameworkSession-subscribe")) {
    	DescribeProductRequest describeProduct = new DescribeProductRequest();
    	// A null id from a search with no match ends here; the exception is caught below and
    	// rethrown as a RuntimeException.
    	if(searchAPIResult.getProductId()==null) {
      		throw new Exception("Product id not found for describing product via service catalog");
      	}
    	describeProduct.setId(searchAPIResult.getProductId());
    	
    	DescribeProductResult descResultServiceCatalog = getServiceCatalogClient().describeProduct(describeProduct);
    	List<ProvisioningArtifact> provisioningArtifacts = descResultServiceCatalog.getProvisioningArtifacts();
    	
    	String artifactId = null;
    	// Compares each artifact name with the deployment's product version ignoring case; the
    	// first match wins.
    	for (ProvisioningArtifact provisionArtifact : provisioningArtifacts) {
    		
			if(provisionArtifact.getName().equalsIgnoreCase(deployment.getProductVersion())) {
				artifactId = provisionArtifact.getId();
				break;
			}
		}
    	// Without an artifact for that version nothing can be provisioned, so the method fails
    	// before building any parameters.
    	if(artifactId == null) {
    		throw new Exception("Provisioning Artifact id not found for environemnt "+deployment.getEnvironment()+" via service catalog");
    	}
    		
    	DataLakeServiceCatalogDescribeProductOutput descOutput = new DataLakeServiceCatalogDescribeProductOutput();
        descOutput.setProductId(searchAPIResult.getProductId());
        // Copied from the instance field, so this is the name generated by the most recent
        // successful search.
        descOutput.setProvisionedProductName(provisionedProductName);
        descOutput.setProvisioningArtifactId(artifactId);
        
        // These four parameters are always present; the rest depend on the writer role text and
        // the account flag.
        Map<String, String> provisionParams = new HashMap<String, String>();
        provisionParams.put("appCode", deployment.getAppCode());
        provisionParams.put("environment", deployment.getEnvironment());
        provisionParams.put("projectCode", deployment.getProjectCode());
        provisionParams.put("tenantCode", deployment.getTenantCode());
        
        // Null or empty role text leaves saasWriterRole out of the map entirely instead of passing
        // an empty value.
        if(saasWriterRoleasText != null && !saasWriterRoleasText.isEmpty()) {
        	  provisionParams.put("saasWriterRole", saasWriterRoleasText);
          }
        
        // Example: flag true with type emr-prerequisites-saas adds tenantAccountId and the SaaS
        // alias; flag true with emr-launch-role adds saasAccountId instead; flag false adds the
        // tenant alias and saasAccountId. accountId follows the flag: the SaaS account when true,
        // the tenant account when false.
        if(forSaaSAccountToProvision) {
        	// Relies on emrPrerequisiteType having been set by a search, because equals is called
        	// on it.
        	if(!emrPrerequisiteType.equals(EMR_LAUNCH_ROLE_PRODUCT)) {
        		provisionParams.put("tenantAccountId", deployment.getTenantAccountId());
        	}else {
        		provisionParams.put("saasAccountId", deployment.getSaasAccountId());
        	}
        	provisionParams.put("accountAlias", deployment.getSaasAccountAlias());
        	// Kept on the instance so the status check after create or update can send it.
        	accountId=deployment.getSaasAccountId();
        }else {
        	provisionParams.put("accountAlias", deployment.getTenantAccountAlias());
             accountId=deployment.getTenantAccountId();
        	provisionParams.put("saasAccountId", deployment.getSaasAccountId());
        }
        
        descOutput.setProvisioningParams(provisionParams);
        return descOutput;
    	
    	}catch (Exception e) {
      System.out.println("Error while executing the command: " + e);
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }
  
  /*
   * This method checks whether a provisioned product with the current provisioned product name is present or not. True is returned if it is present otherwise False is returned
   */
  public boolean isServiceCatalogProductPresent(DataLakeServiceCatalogDescribeProductOutput describeAPIResult,String assumeCloudRole) throws Exception {
    // Uses its own session name, unlike the other steps, which share one.
    try (AWSIAMAssumeRoleSession awsiamAssumeRoleSession = new AWSIAMAssumeRoleSession(assumeCloudRole,"DeploymentFrameworkSession-isServicecatalogpresent")) {
    	SearchProvisionedProductsRequest searchProvisionedProduct = new SearchProvisionedProductsRequest();
    	SearchProvisionedProductsResult result;
    	// the results come a page at a time
    	do {
    	// The first request has no page token; each later one carries the token from the previous
    	// page.
    	result = getServiceCatalogClient().searchProvisionedProducts(searchProvisionedProduct);
    	for (ProvisionedProductAttribute currentProd : result.getProvisionedProducts()) {
			// Exact, case-sensitive match against the name from the last search; if that name is
			// null nothing matches and false comes back after every page.
			if(currentProd.getName().equals(provisionedProductName)) {
				// Returns at the first match without reading the remaining pages.
				return true;
			}
		}
    	searchProvisionedProduct.setPageToken(result.getNextPageToken());
    	} while (result.getNextPageToken() != null);
    	return false;
    } catch (Exception e) {
      System.out.println("Error while executing the command: " + e);
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }
  
  
  /*
   * This method updates the provisioned product at AWS Service Catalog 
   */
  private String updateServiceCatalogProduct(DataLakeServiceCatalogDescribeProductOutput describeAPIResult,String assumeCloudRole) throws Exception {
    try (AWSIAMAssumeRoleSession awsiamAssumeRoleSession = new AWSIAMAssumeRoleSession(assumeCloudRole,"DeploymentFrameworkSession-subscribe")) {
    	UpdateProvisionedProductRequest updateProvisionProductRequest = new UpdateProvisionedProductRequest();
    	
    	// The update request needs all three identifiers; a null one is logged and turned into an
    	// exception, which the catch below rethrows as a RuntimeException.
    	if(describeAPIResult.getProductId()==null || describeAPIResult.getProvisioningArtifactId()==null || describeAPIResult.getProvisionedProductName()==null) {
    		log.info("Product Id is : "+describeAPIResult.getProductId()+"Provisioning ArtifactId is : "+
    					describeAPIResult.getProvisioningArtifactId()+"Provisioned Produt Name is : "+describeAPIResult.getProvisionedProductName());
    		throw new Exception("Provision Product params missing While updating Service Catalog Product for provisioned Product :: "+provisionedProductName);
    	}
    	
    	updateProvisionProductRequest.setProductId(describeAPIResult.getProductId());
    	updateProvisionProductRequest.setProvisioningArtifactId(describeAPIResult.getProvisioningArtifactId());
    	updateProvisionProductRequest.setProvisionedProductName(describeAPIResult.getProvisionedProductName());
    	List<UpdateProvisioningParameter> provisionParams = new ArrayList<>();
    	String key;
    	String value;
    	// Each entry of the map built by describeProductViaServiceCatalog becomes one key/value
    	// update parameter, in the map's iteration order.
    	for (Map.Entry<String,String> entry : describeAPIResult.getProvisioningParams().entrySet())  {
    		UpdateProvisioningParameter param = new UpdateProvisioningParameter();
    		key = entry.getKey();
    		value = entry.getValue();
    		param.setKey(key);
    		param.setValue(value);
    		provisionParams.add(param);
    	}

    	// Adds a fixed updateCounter parameter to the update request
    	UpdateProvisioningParameter param = new UpdateProvisioningParameter();
		param.setKey("updateCounter");
		param.setValue("02");
		provisionParams.add(param);

    	updateProvisionProductRequest.setProvisioningParameters(provisionParams);

    	
    	// Starts the update; the returned record detail holds the provisioned product id used for
    	// polling.
    	UpdateProvisionedProductResult updateResult = getServiceCatalogClient().updateProvisionedProduct(updateProvisionProductRequest);
        
    	String provisionedProdId = updateResult.getRecordDetail().getProvisionedProductId();
        
    	// Wait provisioning status to become available
        DescribeProvisionedProductRequest describeProvisionedProductRequest = new DescribeProvisionedProductRequest().withId(provisionedProdId);
        DescribeProvisionedProductResult describeProvisionedProductResult = getServiceCatalogClient().describeProvisionedProduct(describeProvisionedProductRequest);
        // Polls every ten seconds until the status is AVAILABLE; ERROR or TAINTED logs the status
        // message and leaves the loop, and any other status keeps it waiting.
        while(!describeProvisionedProductResult.getProvisionedProductDetail().getStatus().equals(ProvisionedProductStatus.AVAILABLE.toString())) {
        if(describeProvisionedProductResult.getProvisionedProductDetail().getStatus().equals(ProvisionedProductStatus.ERROR.toString()) 
        		|| describeProvisionedProductResult.getProvisionedProductDetail().getStatus().equals(ProvisionedProductStatus.TAINTED.toString())) {
        	log4jLog.error(describeProvisionedProductResult.getProvisionedProductDetail().getStatusMessage());
        		// Breaking does not throw, so the HTTP status check below still runs after an
        		// ERROR or TAINTED result.
        		break;
        	}
        Thread.sleep(10 * 1000);
        describeProvisionedProductResult =  getServiceCatalogClient().describeProvisionedProduct(describeProvisionedProductRequest);
        }
       // Once polling ends, the account id and product type stored by earlier steps, the
       // provisioned product id and the deployment's URL and auth header go to the HTTP client.
       OptiCloudHttpClient  statusCheck = new OptiCloudHttpClient();
       
       String responseOutput = statusCheck.checkProvisionedProductStatusFromOpticloud(accountId,emrPrerequisiteType, provisionedProdId, deployment.getBaseUrlOpticloudStatusCheck(), deployment.getOpticloudAuthHeader());
       // Written only after the status check has returned; the check's response string becomes the
       // method's result.
       log4jLog.info("Service catalog updated with details :: "+ updateResult);
       return responseOutput;
    	
    	} catch (Exception e) {
      System.out.println("Error while executing the command: " + e);
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }
  
  
  /*
   * This method provision the product at AWS Service Catalog 
   */
  public String createServiceCatalogProduct(DataLakeServiceCatalogDescribeProductOutput describeAPIResult,String assumeCloudRole) throws Exception {
    // Same flow as updateServiceCatalogProduct, but it sends a provision request and adds no
    // updateCounter parameter.
    try (AWSIAMAssumeRoleSession awsiamAssumeRoleSession = new AWSIAMAssumeRoleSession(assumeCloudRole,"DeploymentFrameworkSession-subscribe")) {
    	
    	ProvisionProductRequest provisionProductRequest = new ProvisionProductRequest();
    	
    	// Same guard as in the update path: a null id, artifact id or name stops before any
    	// provisioning call.
    	if(describeAPIResult.getProductId()==null || describeAPIResult.getProvisioningArtifactId()==null || describeAPIResult.getProvisionedProductName()==null) {
    		log.info("Product Id is : "+describeAPIResult.getProductId()+"Provisioning ArtifactId is : "+
					describeAPIResult.getProvisioningArtifactId()+"Provisioned Produt Name is : "+describeAPIResult.getProvisionedProductName());
    		throw new Exception("Provision Product params missing While creating Service Catalog Product for provisioned Product :: "+provisionedProductName);
    	}
    	
    	provisionProductRequest.setProductId(describeAPIResult.getProductId());
    	provisionProductRequest.setProvisioningArtifactId(describeAPIResult.getProvisioningArtifactId());
    	provisionProductRequest.setProvisionedProductName(describeAPIResult.getProvisionedProductName());
    	List<ProvisioningParameter> provisionParams = new ArrayList<>();
    	String key;
    	String value;
    	// Each map entry becomes one provisioning parameter, in the map's iteration order.
    	for (Map.Entry<String,String> entry : describeAPIResult.getProvisioningParams().entrySet())  {
    		ProvisioningParameter param = new ProvisioningParameter();
    		key = entry.getKey();
    		value = entry.getValue();
    		param.setKey(key);
    		param.setValue(value);
    		provisionParams.add(param);
    	}
    	
    	provisionProductRequest.setProvisioningParameters(provisionParams);

    	
    	// The returned record detail gives the provisioned product id that the loop below polls.
    	ProvisionProductResult provisionResult = getServiceCatalogClient().provisionProduct(provisionProductRequest);
    	
    	RecordDetail result = provisionResult.getRecordDetail();
          log4jLog.info("Service catalog Created with details :: "+result);
        // Wait provisioning status to become available
      
          String provisionedProdId = provisionResult.getRecordDetail().getProvisionedProductId();
          DescribeProvisionedProductRequest describeProvisionedProductRequest = new DescribeProvisionedProductRequest().withId(provisionedProdId);
          DescribeProvisionedProductResult describeProvisionedProductResult = getServiceCatalogClient().describeProvisionedProduct(describeProvisionedProductRequest);
          // Same ten-second poll as the update path: waits for AVAILABLE and stops early, after
          // logging, on ERROR or TAINTED.
          while(!describeProvisionedProductResult.getProvisionedProductDetail().getStatus().equals(ProvisionedProductStatus.AVAILABLE.toString())) {
        	  if(describeProvisionedProductResult.getProvisionedProductDetail().getStatus().equals(ProvisionedProductStatus.ERROR.toString()) 
        			  || describeProvisionedProductResult.getProvisionedProductDetail().getStatus().equals(ProvisionedProductStatus.TAINTED.toString())) {
        		  log4jLog.error(describeProvisionedProductResult.getProvisionedProductDetail().getStatusMessage());
          		// The status check below still runs after this break.
          		break;
          	}
          Thread.sleep(10 * 1000);
          describeProvisionedProductResult =  getServiceCatalogClient().describeProvisionedProduct(describeProvisionedProductRequest);
         }
          
         OptiCloudHttpClient  statusCheck = new OptiCloudHttpClient();
         // Uses accountId and emrPrerequisiteType from the describe and search steps; its response
         // is returned unchanged.
         String responseOutput = statusCheck.checkProvisionedProductStatusFromOpticloud(accountId,emrPrerequisiteType, provisionedProdId, deployment.getBaseUrlOpticloudStatusCheck(), deployment.getOpticloudAuthHeader());
        
         return  responseOutput;
    	
    	} catch (Exception e) {
      System.out.println("Error while executing the command: " + e);
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Initializes a service catalog client
   * 
   * @return AWSServiceCatalog A service catalog client
   */
  protected AWSServiceCatalog getServiceCatalogClient() {
    // Returns the cached client, so the region and credentials chosen at first use stay in force
    // for later calls.
    if (null != serviceCatalogClient) {
      return serviceCatalogClient;
    }

    // Get a Service Catalog client.
    return serviceCatalogClient = AWSServiceCatalogClientBuilder.standard().withCredentials(new ZSDefaultAWSCredentialsProviderChain()).withRegion(deployment.getRegion()).build();
  }
  

  //class to store output of search product API result of service catalog
  public static class DataLakeServiceCatalogSearchProductOutput{
	  /**
	   * Null when no product name matched during the search.
	   */
	  protected String productId;
	  public String getProductId() {
		return productId;
	  }
	public void setProductId(String productId) {
		this.productId = productId;
	}
  }
  
  //class to store output of Describe product API result of service catalog
  public static class DataLakeServiceCatalogDescribeProductOutput {
	  protected String productId;
	  /**
	   * Id of the artifact whose name matched the deployment's product version.
	   */
	  protected String provisioningArtifactId;
	  /**
	   * The name generated during the search step, used both to find an existing provisioned
	   * product and in the request.
	   */
	  protected String provisionedProductName;
	  /**
	   * Parameter names mapped to values; create and update turn each entry into one request
	   * parameter.
	   */
	  protected Map<String,String> provisioningParams; 
	  
	  public String getProductId() {
		return productId;
	  }
	  public void setProductId(String productId) {
		this.productId = productId;
	  }
	  public String getProvisioningArtifactId() {
		return provisioningArtifactId;
	  }
	  public void setProvisioningArtifactId(String provisioningArtifactId) {
		this.provisioningArtifactId = provisioningArtifactId;
	  }
	  public String getProvisionedProductName() {
		return provisionedProductName;
	  }
	  public void setProvisionedProductName(String provisionedProductName) {
		this.provisionedProductName = provisionedProductName;
	  }
	  /**
	   * Returns the stored map itself, so changes made through it reach later create or update
	   * calls.
	   */
	  public Map<String, String> getProvisioningParams() {
		return provisioningParams;
	  }
	  public void setProvisioningParams(Map<String, String> provisioningParams) {
		this.provisioningParams = provisioningParams;
	  }
	  
  }
  
  
}
