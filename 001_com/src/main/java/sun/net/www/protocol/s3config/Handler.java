/*
 * Routes s3config URLs to S3ConfigURLConnection, which resolves context variables before the S3
 * access happens.
 */
package sun.net.www.protocol.s3config;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
    public static final String PROTOCOL = "s3config";
    
    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        return new S3ConfigURLConnection(u);
    }
}
