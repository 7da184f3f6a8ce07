package com.lanbetro.selrofen;

/**
 * File storage access handed out at login: the storage endpoint, its access and secret keys and
 * the bucket the attachments go to.
 */
public class SelrofenS3AccessInfo {
    private final String endpoint;
    private final String apiKey;
    private final String secretKey;
    private final String bucket;

    public SelrofenS3AccessInfo(String endpoint, String apiKey, String secretKey, String bucket) {
        this.endpoint = endpoint;
        this.apiKey = apiKey;
        this.secretKey = secretKey;
        this.bucket = bucket;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getBucket() {
        return bucket;
    }
}
