/*
 * Creates or updates the API, then, when configured, gives it a regional custom domain name. No
 * function or role ARN is needed for this, so the constructor passes nulls. setupApi runs
 * createOrUpdateApi before createCustomDomainName, and the latter reads amazonApi for its log
 * line. The domain step goes by name alone, and a domain that already exists is left untouched.
 */
package com.obnero.aws.tools;

import com.amazonaws.services.apigateway.model.CreateDomainNameRequest;
import com.amazonaws.services.apigateway.model.CreateDomainNameResult;
import com.amazonaws.services.apigateway.model.EndpointConfiguration;
import com.amazonaws.services.apigateway.model.EndpointType;
import com.amazonaws.services.apigateway.model.GetDomainNameRequest;
import com.amazonaws.services.apigateway.model.GetDomainNameResult;
import com.amazonaws.services.apigateway.model.NotFoundException;
import com.obnero.aws.deployer.Deployment;

import org.apache.log4j.Logger;

public class ProxyApiGatewayCreator extends ProxyApiGateway {
    private static final Logger log4jLog = Logger.getLogger(ProxyApiGatewayCreator.class);

    private final Deployment deployment;

    public ProxyApiGatewayCreator(Deployment deployment) {
        super(deployment, null, null);
        this.deployment = deployment;
    }

    public void setupApi() {
        createOrUpdateApi();
        createCustomDomainName();
    }

    protected void createCustomDomainName() {

        // When this is false, neither the domain nor the certificate is read and no API Gateway
        // call is made.
        if(!hasCustomDomain()) {
            log4jLog.info(String.format("The certificateArn or customDomainName was null in %s. Skipping creation of custom domain",
                    this.getClass().getCanonicalName()));
            return;
        }

        try {
            //Check if a custom domain name is already created
            GetDomainNameRequest getDomainNameRequest = new GetDomainNameRequest()
                    .withDomainName(deployment.getCustomDomainName());
            // Any successful lookup counts as done, even for a domain set up with other settings,
            // since nothing is compared.
            GetDomainNameResult getDomainNameResult = getApiGatewayClient().getDomainName(getDomainNameRequest);

            return;
        } catch (NotFoundException ex) {
            // Only NotFoundException leads to creation; any other API Gateway error propagates to
            // the caller.
            log4jLog.info(String.format("The domain %s for api gateway with id %s was not set up. Setting up now", deployment.getCustomDomainName(), amazonApi.getId()));
            log4jLog.debug(ex);
        }

        //Create Regional endpoint
        EndpointConfiguration endpointConfiguration = new EndpointConfiguration();
        // A regional endpoint takes its certificate through the regional certificate ARN set
        // below.
        endpointConfiguration.withTypes(EndpointType.REGIONAL);

        CreateDomainNameRequest createDomainNameRequest = new CreateDomainNameRequest()
                .withDomainName(deployment.getCustomDomainName())
                .withRegionalCertificateArn(deployment.getCertificateArn())
                .withEndpointConfiguration(endpointConfiguration);

        CreateDomainNameResult createDomainNameResult = getApiGatewayClient()
                .createDomainName(createDomainNameRequest);

        String distributionName = createDomainNameResult.getDistributionDomainName();

        log4jLog.info(String.format("A custom api domain name set up: %s and a distribution created:%s",
                deployment.getCustomDomainName(), distributionName));
    }
}
