package com.obnero.aws.s3;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * A connection to an s3://bucket/key url. A missing object throws a FileNotFoundException.
 */
public class S3URLConnection extends URLConnection {

  public S3URLConnection(URL url) {
    super(url);
  }

  @Override
  public void connect() {
    connected = true;
  }

  @Override
  public InputStream getInputStream() throws IOException {
    connect();
    return S3FileHelper.getStreamForPath(getURL().getHost(), getURL().getPath().replaceFirst("^/", ""));
  }
}
