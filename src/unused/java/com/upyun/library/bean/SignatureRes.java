/*
 * Bean pairing a provider string with a list of UploadSignature objects, built either empty and
 * filled through setters or with both fields at once; getSignatures returns the stored list
 * itself, not a copy.
 */
package com.upyun.library.bean;

import java.util.List;

public class SignatureRes {
    String provider;
    List<UploadSignature> signatures;

    public SignatureRes() {}

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public List<UploadSignature> getSignatures() {
        return signatures;
    }

    public void setSignatures(List<UploadSignature> signatures) {
        this.signatures = signatures;
    }

    public SignatureRes(String provider, List<UploadSignature> signatures) {
        this.provider = provider;
        this.signatures = signatures;
    }
}
