package com.obnero.aws.runtime.proxy;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

import sun.net.www.protocol.s3config.Handler;

public class S3URLStreamHandlerFactory implements URLStreamHandlerFactory
{
    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if ("s3config".equals(protocol)) {
            return new Handler();
        }

        if ("s3".equals(protocol)) {
            return new sun.net.www.protocol.s3.Handler();
        }

        if (!"httpconfig".equals(protocol) && !"httpsconfig".equals(protocol)) {
            return null;
        }

        return new sun.net.www.protocol.httpconfig.Handler();
    }
}
