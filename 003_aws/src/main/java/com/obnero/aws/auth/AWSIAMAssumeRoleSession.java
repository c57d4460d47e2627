/*
 * Scopes assumed-role credentials to a thread. The constructor saves the thread's current
 * credentials, asks STS for the role's temporary credentials and makes them current, and close
 * puts the saved ones back. Sessions nest when closed in reverse order on the opening thread, as
 * try-with-resources does. Inside B within A the current credentials are B's, after B closes they
 * are A's, and after A closes there are none.
 */
package com.obnero.aws.auth;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.services.securitytoken.AWSSecurityTokenService;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClientBuilder;
import com.amazonaws.services.securitytoken.model.AssumeRoleRequest;
import com.amazonaws.services.securitytoken.model.Credentials;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * While open, the calls made with {@link ZSDefaultAWSCredentialsProviderChain} on this thread carry the credentials
 * of the assumed role. A blank role assumes nothing.
 */
public class AWSIAMAssumeRoleSession implements AutoCloseable {
    private static final Logger log = LogManager.getLogger(AWSIAMAssumeRoleSession.class);
    private static final ThreadLocal<AWSCredentials> CURRENT_CREDENTIALS = new ThreadLocal<>();

    private final AWSCredentials previousCredentials;

    public AWSIAMAssumeRoleSession(String roleArn, String sessionName) {
        previousCredentials = CURRENT_CREDENTIALS.get();
        if (StringUtils.isBlank(roleArn)) {
            return;
        }
        // STS is called with the default provider chain, not the current session, so a nested
        // session does not assume from the outer role.
        AWSSecurityTokenService securityTokenService = AWSSecurityTokenServiceClientBuilder.standard()
                .withCredentials(DefaultAWSCredentialsProviderChain.getInstance()).build();
        Credentials credentials;
        try {
            credentials = securityTokenService.assumeRole(new AssumeRoleRequest().withRoleArn(roleArn).withRoleSessionName(sessionName))
                    .getCredentials();
        } finally {
            // Shut down even when assumeRole throws; the exception then leaves the thread's
            // credentials unchanged.
            securityTokenService.shutdown();
        }
        log.info(String.format("Assumed the role %s in the session %s", roleArn, sessionName));
        CURRENT_CREDENTIALS.set(new BasicSessionCredentials(credentials.getAccessKeyId(), credentials.getSecretAccessKey(),
                credentials.getSessionToken()));
    }

    /**
     * @return The credentials of the open session of this thread, else null
     */
    static AWSCredentials getCurrentCredentials() {
        return CURRENT_CREDENTIALS.get();
    }

    @Override
    public void close() {
        // A blank role set nothing, so restoring the saved value leaves the thread as it was.
        if (previousCredentials == null) {
            CURRENT_CREDENTIALS.remove();
        } else {
            CURRENT_CREDENTIALS.set(previousCredentials);
        }
    }
}
