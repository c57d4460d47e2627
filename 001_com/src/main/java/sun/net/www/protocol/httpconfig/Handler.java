/*
 * Handles httpconfig and httpsconfig URLs whose first path segment carries credentials, turning
 * them into plain http or https connections with an Authorization header. openConnection delegates
 * to the rewrite step and wraps any non-IO failure in an IOException. The rewrite parses the
 * segment as type:token for bearer or type:user:password for basic and builds the header value. It
 * then swaps the scheme for its mapped counterpart and strips the segment from the URI before
 * opening the connection. The header is set before the connection is returned, so it applies once
 * the caller connects.
 */
package sun.net.www.protocol.httpconfig;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Handler extends URLStreamHandler {
    public static final String PROTOCOL = "httpconfig";
    public static final String PROTOCOL_SECURE = "httpsconfig";
    
    private static final Logger logger = LogManager.getLogger(Handler.class);
    
    /**
     * Maps each accepted custom scheme to the standard scheme it is rewritten to, and also serves
     * as the set of supported protocols.
     */
    private final Map<String, String> protocolMap;
    
    public Handler() {
    	protocolMap = new HashMap<>();
    	protocolMap.put(PROTOCOL, "http");
    	protocolMap.put(PROTOCOL_SECURE, "https");
    }

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        try {
            return reconstituteUrlAndOpenConnection(u);
        } catch(Exception e) {
            logger.error("Exception while handling url: ", e);
            // IOExceptions pass through unchanged. Runtime errors, such as a missing token or an
            // unknown auth type, become IOExceptions whose message names the URL.
            throw e instanceof IOException ? (IOException) e : new IOException("Exception while handling url: " + u, e);
        }
    }
    
    private URLConnection reconstituteUrlAndOpenConnection(URL url) throws IOException, URISyntaxException {
    	
    	if (!protocolMap.containsKey(url.getProtocol())) {
    		throw new RuntimeException("Unsupported protocol: " + url.getProtocol());
    	}
    	
    	// getFile starts with "/", so index 0 of the split is empty and index 1 is the first
    	// segment. A URL with no path segment throws ArrayIndexOutOfBoundsException, which is
    	// reported as an IOException.
    	String file = url.getFile();
    	
    	//first path segment is the auth parameter
        String authParamString = file.split("/")[1];
        
        // tokenize to get the auth type and credentials
        StringTokenizer authTokenizer = new StringTokenizer(authParamString, ":");
        
        // get the authentication type
        String authType = authTokenizer.nextToken();
        
        String authorization;
        if (authType.equalsIgnoreCase("bearer")) {
        	// bearer token
        	String token = authTokenizer.nextToken();
        	authorization = "Bearer " + token;
        } else if (authType.equalsIgnoreCase("basic")) {
        	// basic authentication
        	String username = authTokenizer.nextToken();
        	String password = authTokenizer.nextToken();
        	
            String userCredentials = String.format("%s:%s", username, password);
            
            authorization = "Basic " + Base64.getEncoder().encodeToString(userCredentials.getBytes(StandardCharsets.UTF_8));
        } else {
        	throw new RuntimeException("Invalid authorization type: '" + authType + "'");
        }

        logger.debug("Auth type used: " + authType);

        String reconstitutedHttpUri = url.toURI().toString()
                        .replace(url.getProtocol() + "://", protocolMap.get(url.getProtocol()) + "://")
                        .replace("/" + authParamString, "");
        
        logger.debug("Reconstituted URI: " + reconstitutedHttpUri);

        URLConnection urlConnection = new URL(reconstitutedHttpUri).openConnection();
        urlConnection.setRequestProperty("Authorization", authorization);
        
        return urlConnection;
    }
}
