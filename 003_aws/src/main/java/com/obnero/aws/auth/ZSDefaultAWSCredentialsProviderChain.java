/*
 * Credentials provider that prefers the credentials of the current assumed-role session and
 * otherwise falls back to the SDK's default chain. The choice is made again on every
 * getCredentials call, so a session opened or closed later takes effect.
 */
package com.obnero.aws.auth;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;

/**
 * The credentials of the open {@link AWSIAMAssumeRoleSession}, else those of the SDK's default chain
 */
public class ZSDefaultAWSCredentialsProviderChain implements AWSCredentialsProvider {

    @Override
    public AWSCredentials getCredentials() {
        AWSCredentials sessionCredentials = AWSIAMAssumeRoleSession.getCurrentCredentials();
        return sessionCredentials != null ? sessionCredentials : DefaultAWSCredentialsProviderChain.getInstance().getCredentials();
    }

    @Override
    public void refresh() {
        // Only the default chain is refreshed; session credentials are left untouched.
        DefaultAWSCredentialsProviderChain.getInstance().refresh();
    }
}
