/*
 * Adds a role ARN to an existing IAM managed policy by publishing a new default version of that
 * policy. addRolePrincipalExistingPolicy first reads the policy's default version, then
 * URL-decodes and parses its JSON and edits the first statement's Resource in place. Next it lists
 * the versions and deletes one if more than three exist. Finally it creates the edited document as
 * the new default. Every call goes through a client freshly built by getIamClient.
 */
package com.obnero.aws.tools;

import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagementClientBuilder;
import com.amazonaws.services.identitymanagement.model.CreatePolicyVersionRequest;
import com.amazonaws.services.identitymanagement.model.DeletePolicyVersionRequest;
import com.amazonaws.services.identitymanagement.model.GetPolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetPolicyResult;
import com.amazonaws.services.identitymanagement.model.GetPolicyVersionRequest;
import com.amazonaws.services.identitymanagement.model.GetPolicyVersionResult;
import com.amazonaws.services.identitymanagement.model.ListPolicyVersionsRequest;
import com.amazonaws.services.identitymanagement.model.ListPolicyVersionsResult;
import com.amazonaws.services.identitymanagement.model.PolicyVersion;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obnero.aws.auth.ZSDefaultAWSCredentialsProviderChain;
import com.obnero.aws.deployer.DataLakeDeployment;

import java.io.IOException;
import java.net.URLDecoder;

public class IAM extends AWSTools {

    private AmazonIdentityManagement iamClient;

    protected DataLakeDeployment deployment;


    /**
     * Builds a new client on every call and also stores it in iamClient; callers use the returned
     * value.
     */
    protected AmazonIdentityManagement getIamClient() {
        return iamClient = AmazonIdentityManagementClientBuilder
                .standard()
                .withCredentials(new ZSDefaultAWSCredentialsProviderChain())
                .build();
    }

    /**
     * Only Statement[0] is edited and other statements keep their content. When roleArn is already
     * listed, the document is still republished as a new default version.
     */
    public void addRolePrincipalExistingPolicy(String policyArn, String roleArn) {


        AmazonIdentityManagement iamClient = getIamClient();

        // make sure you have IAM permissions for this action
        GetPolicyRequest request = new GetPolicyRequest()
                .withPolicyArn(policyArn);
        GetPolicyResult response = iamClient.getPolicy(request);

        GetPolicyVersionRequest getPolicyVersionRequest = new GetPolicyVersionRequest()
                .withPolicyArn(policyArn)
                .withVersionId(response.getPolicy().getDefaultVersionId());

        GetPolicyVersionResult getPolicyVersionResult = iamClient.getPolicyVersion(getPolicyVersionRequest);

        String policyDocument = getPolicyVersionResult.getPolicyVersion().getDocument();

        // IAM returns policy documents URL-encoded, so they must be decoded before Jackson can
        // parse them.
        String document = URLDecoder.decode(policyDocument);

        ObjectMapper objectMapper = new ObjectMapper();

        try {
            JsonNode jsonNode = objectMapper.readTree(document);
            // policyStatement is a live node inside jsonNode, so edits to it appear when jsonNode
            // is serialized for the new version.
            JsonNode policyStatement = jsonNode.get("Statement").get(0);



            // A single string Resource is wrapped into a one-element array so the rest of the
            // method can treat it as a list; for example "arn:a" becomes ["arn:a"].
            if(policyStatement.get("Resource").getNodeType() == JsonNodeType.STRING) {
                ArrayNode arrayNode = objectMapper.createArrayNode();
                arrayNode.add(policyStatement.get("Resource"));
                ((ObjectNode)policyStatement).put("Resource", arrayNode);
            }


            ArrayNode arrayNode = (ArrayNode) policyStatement.get("Resource");

            boolean containsRole = false;
            // Exact, case-sensitive text match. With roleArn "arn:b", the array ["arn:a"] becomes
            // ["arn:a","arn:b"], and a second call leaves it unchanged.
            for (JsonNode resource : arrayNode) {
                if (resource.asText().equals(roleArn)) {
                    containsRole = true;
                }
            }

            if(!containsRole) {
                arrayNode.add(roleArn);
            }



            ListPolicyVersionsRequest listPolicyVersionsRequest;
            ListPolicyVersionsResult listPolicyVersionsResult;
            listPolicyVersionsRequest = new ListPolicyVersionsRequest()
                    .withPolicyArn(policyArn);

            listPolicyVersionsResult = iamClient.listPolicyVersions(listPolicyVersionsRequest);

            // With four or more versions, the entry at the end of the returned list is deleted
            // before the create call. With four versions that is index 3, which leaves four once
            // the new one is added.
            if(listPolicyVersionsResult.getVersions().size() > 3) {
                DeletePolicyVersionRequest deletePolicyVersionRequest;
                deletePolicyVersionRequest = new DeletePolicyVersionRequest()
                        .withPolicyArn(policyArn)
                        .withVersionId(listPolicyVersionsResult
                                .getVersions()
                                .get(listPolicyVersionsResult.getVersions().size() - 1 /* get the last regardless */)
                                .getVersionId()
                                .toString());

                iamClient.deletePolicyVersion(deletePolicyVersionRequest);
            }

            CreatePolicyVersionRequest policyVersionRequest = new CreatePolicyVersionRequest()
                    .withPolicyArn(policyArn)
                    .withPolicyDocument(jsonNode.toString())
                    .withSetAsDefault(true);

            iamClient.createPolicyVersion(policyVersionRequest);


        } catch (IOException e) {
            // Only readTree throws this, so nothing has been listed, deleted or created yet; the
            // error is logged and no new version is made.
            log.error(e);
        }
    }
}
