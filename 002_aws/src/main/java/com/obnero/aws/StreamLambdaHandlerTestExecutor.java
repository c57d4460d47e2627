/*
 * Runs the stream Lambda handler locally, outside the Lambda runtime. main stores a new handler
 * and a mock context in static fields, then opens the request file and response file named by its
 * two arguments. It passes both streams to handle, which invokes the handler once; handle relies
 * on main having set those fields first.
 */
package com.obnero.aws;

import com.amazonaws.serverless.proxy.internal.testutils.MockLambdaContext;
import com.amazonaws.services.lambda.runtime.Context;
import com.obnero.aws.runtime.proxy.StreamLambdaHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamLambdaHandlerTestExecutor {

    private static StreamLambdaHandler handler;
    private static Context lambdaContext;

    public static void main(String[] args) {
        // args[0] is the request file, args[1] the file the response is written to
        handler = new StreamLambdaHandler();
        lambdaContext = new MockLambdaContext();

        // Try-with-resources closes both files after the handler returns or throws, and an
        // IOException from opening or closing is rethrown unchecked.
        try (InputStream requestStream = new FileInputStream(new File(args[0]));
             FileOutputStream responseStream = new FileOutputStream(new File(args[1]))) {

            handle(requestStream, responseStream);
        } catch (IOException e) {
            throw new RuntimeException( e);
        }

    }

    private static void handle(InputStream is, FileOutputStream os) {
        try {
            handler.handleRequest(is, os, lambdaContext);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
