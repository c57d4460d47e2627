/*
 * Maps URL protocol names to stream handlers for the s3config, s3 and httpconfig schemes.
 */
package com.obnero.aws.runtime.proxy;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

import sun.net.www.protocol.s3config.Handler;

public class S3URLStreamHandlerFactory implements URLStreamHandlerFactory
{
    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (Handler.PROTOCOL.equals(protocol)) {
            return new Handler();
        }

        if (sun.net.www.protocol.s3.Handler.PROTOCOL.equals(protocol)) {
            return new sun.net.www.protocol.s3.Handler();
        }

        // The plain and secure httpconfig protocols share one handler type. Any other protocol
        // gets null, which lets the JVM use its default handler.
        if (!sun.net.www.protocol.httpconfig.Handler.PROTOCOL.equals(protocol) && !sun.net.www.protocol.httpconfig.Handler.PROTOCOL_SECURE.equals(protocol)) {
            return null;
        }

        return new sun.net.www.protocol.httpconfig.Handler();
    }
}
