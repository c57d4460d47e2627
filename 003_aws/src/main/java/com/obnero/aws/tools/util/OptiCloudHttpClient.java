/*
 * Polls a provisioning status endpoint for one product until the JSON body's "status" field reads
 * SUCCEEDED or FAILED, pausing ten seconds between checks. Each round sends a GET with a JSON
 * accept header and an API-key header, requires HTTP 200, and reads the whole body. Two private
 * helpers parse that body with Jackson: one pulls the "status" string, the other serializes the
 * "output" node back to JSON text. That text is what the public method returns on success, while
 * FAILED ends polling with an exception carrying the full body.
 */
package com.obnero.aws.tools.util;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OptiCloudHttpClient {
    static Logger log = LogManager.getLogger(OptiCloudHttpClient.class);

    /**
     * Blocks the caller until a terminal status arrives, and any other status value starts another
     * round. A non-200 reply throws a RuntimeException out of the loop, so polling stops rather
     * than retrying.
     */
    public String checkProvisionedProductStatusFromOpticloud(String accountId, String emrPrerequisiteType, String provisionedProdId, String baseUrlOpticloudStatusCheck, String opticloudAuthHeader) throws Exception {
        Boolean completed = false;
        String responseOutput = null;
        // Poll the status endpoint every 10 seconds until it reports SUCCEEDED or FAILED
        while (!completed) {
            // Each round builds its own client, and the finally block shuts its connection manager
            // down, so connections are released even when a throw leaves the loop.
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                // The prerequisite type and product id are joined by a hyphen: base "B", account
                // "123", type "emr", id "p-1" give "B/status/123/emr-p-1".
                String httpUrl = baseUrlOpticloudStatusCheck + "/status/" + accountId + "/" + emrPrerequisiteType  + "-" + provisionedProdId ;
                System.out.println("httpUrl for opticloud Status : " + httpUrl);
                HttpGet getRequest = new HttpGet(httpUrl);
                getRequest.addHeader("accept", "application/json");
                getRequest.addHeader("X-Api-Key", opticloudAuthHeader);
                HttpResponse response = httpClient.execute(getRequest);
                if (response.getStatusLine().getStatusCode() != 200) {
                    throw new RuntimeException("Failed : HTTP error code : "
                            + response.getStatusLine().getStatusCode());
                }

                BufferedReader br = new BufferedReader(new InputStreamReader(
                        (response.getEntity().getContent())));
                StringBuffer stringBuff = new StringBuffer();
                String output;
                log.info("Output from Server .... \n");
                // Lines are appended without separators, so the parsed text is the body with its
                // line breaks removed.
                while ((output = br.readLine()) != null) {
                    log.info(output);
                    stringBuff.append(output);
                }
                String status = getStatusFromResponseJson(stringBuff.toString());
                if(status.equals("SUCCEEDED")) {
                    completed = true;
                    responseOutput = getOutputFromResponseJson(stringBuff.toString());
                }
                if(status.equals("FAILED")) {
                    completed = true;
                    throw new Exception("Exception occured while executing opticloud API " + "Error :" + stringBuff.toString());
                }
                // Only a non-terminal status reaches this point, and 1000*10 milliseconds is a
                // ten-second wait.
                if(!completed) {
                    Thread.sleep(1000*10);
                }

            } catch (IOException ioException) {

                ioException.printStackTrace();
                throw ioException;
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return responseOutput;
    }

    /**
     * Reads the body as a flat map and returns the "status" entry, which is null when the key is
     * absent. JsonParseException and JsonMappingException must be caught before IOException
     * because they are its subclasses.
     */
    private String getStatusFromResponseJson(String input) throws Exception {
        log.info("Status from opticloud response :: " + input);
        ObjectMapper mapper = new ObjectMapper();
        String status = "";
        try {
            Map<String, String> jsonKeyVal = mapper.readValue(input, Map.class);
            status = jsonKeyVal.get("status");
        } catch (JsonParseException exception) {
            exception.printStackTrace();
            throw new Exception("Unable to prase response json for provisioned product with json ::" + input);
        } catch (JsonMappingException exception) {
            exception.printStackTrace();
            throw new Exception("Unable to map response json key for provisioned product with json ::" + input);
        } catch (IOException exception) {
            exception.printStackTrace();
            throw new Exception("Unable to process provisioned product with json ::" + input);
        }
        return status;
    }


    /**
     * readTree keeps nested structure, and toString on the "output" node returns compact JSON, so
     * {"output":{"a":1}} yields {"a":1}, and a string value keeps its quotes.
     */
    private String getOutputFromResponseJson(String input) throws Exception {
        log.info("Output from opticloud response :: " + input);
        ObjectMapper mapper = new ObjectMapper();
        String output = "";
        try {
            JsonNode jsonKeyVal = mapper.readTree(input);
            output = jsonKeyVal.get("output").toString();
        } catch (JsonParseException exception) {
            exception.printStackTrace();
            throw new Exception("Unable to prase response json for provisioned product with json ::" + input);
        } catch (JsonMappingException exception) {
            exception.printStackTrace();
            throw new Exception("Unable to map response json key for provisioned product with json ::" + input);
        } catch (IOException exception) {
            exception.printStackTrace();
            throw new Exception("Unable to process provisioned product with json ::" + input);
        }
        return output;
    }

}
