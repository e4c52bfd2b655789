/*
 * Pairs a sign-in result with a list of GCM ids, both set once in the constructor and returned as
 * stored.
 */
package com.velnenor.sonymap.cloud;

import com.velnenor.sonymap.cloudapi.user.SignInResult;

import java.util.List;

public class SignInData {

    private final SignInResult mSignInResult;
    private final List<String> mGcmIdList;

    public SignInData(SignInResult signInResult, List<String> gcmIdList) {
        mSignInResult = signInResult;
        mGcmIdList = gcmIdList;
    }

    public SignInResult getSignInResult() {
        return mSignInResult;
    }

    public List<String> getGcmIdList() {
        return mGcmIdList;
    }

    @Override
    public String toString() {
        // Prints as the simple class name followed by both values inside braces.
        return getClass().getSimpleName() + " { " + mSignInResult + ", " + mGcmIdList + " }";
    }
}
