package com.obnero.aws.resource;

/**
 * A factory to return the Application specific Resource class based of on uploadKey
 * This will be used in generic UploadResource to return right ApplicationUploadResource
 * for a given uploadKey.
 */
public interface ApplicationUploadResourceFactory {

    /**
     * Called once per upload request. A null result ends that request with a NullPointerException.
     */
    ApplicationUploadResource create(String uploadKey);
}
