package sun.net.www.protocol.s3config;

import com.obnero.aws.configuration.ConfigurationManager;
import com.obnero.aws.s3.S3URLConnection;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class S3ConfigURLConnection extends S3URLConnection {

	private static Logger logger = LogManager.getLogger(S3ConfigURLConnection.class);
	
	// the original s3config URL before variable resolution
	private final URL oldURL;
	
	public S3ConfigURLConnection(URL url) {
		// The resolution runs in a static helper because the super call must come first in a
		// constructor.
		super(resolveS3ConfigURLToS3URL(url));
		oldURL = url;
	}
	
	private static URL resolveS3ConfigURLToS3URL(URL urlWithVariables) {
		
		final String newURLTemplate = "s3://%s%s";
		
		String host = urlWithVariables.getHost();
		String path = urlWithVariables.getPath();
		
		// replace with variables
		String newHost = ConfigurationManager.replaceContextVariables(host);
		String newPath = ConfigurationManager.replaceContextVariables(path);

		// generate the new URL
		String newURL = String.format(newURLTemplate, newHost, newPath);
		
		try {
			return new URL(newURL);
		} catch (MalformedURLException e) {
			logger.error("Exception while resolving a s3config URL", e);
			throw new RuntimeException(e);
		}
	}
}
