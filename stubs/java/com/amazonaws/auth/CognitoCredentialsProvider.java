// Stand-in for the AWS SDK CognitoCredentialsProvider (the AWS Android Lex SDK is not served by any
// registry). It only keeps the identity pool it was given; no credentials are fetched.
package com.amazonaws.auth;

import com.amazonaws.regions.Regions;

public class CognitoCredentialsProvider {
    private final String identityPoolId;
    private final Regions region;

    public CognitoCredentialsProvider(String identityPoolId, Regions region) {
        if (identityPoolId == null || identityPoolId.length() == 0)
            throw new IllegalArgumentException("identityPoolId is empty");
        this.identityPoolId = identityPoolId;
        this.region = region;
    }

    public String getIdentityPoolId() {
        return identityPoolId;
    }
}
