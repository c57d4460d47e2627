package sun.net.www.protocol.s3;

import com.obnero.aws.s3.S3URLConnection;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
    public static final String PROTOCOL = "s3";

    @Override
    protected URLConnection openConnection(URL u) {
        return new S3URLConnection(u);
    }
}
