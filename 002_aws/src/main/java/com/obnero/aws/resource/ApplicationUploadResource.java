/*
 * Contract for per-application upload handling, taking the key, stream and file name, plus the
 * roles allowed to upload.
 */
package com.obnero.aws.resource;

import java.io.InputStream;

import javax.ws.rs.core.Response;

public interface ApplicationUploadResource {

    Response uploadFile(String uploadKey,
                        InputStream file,
                        String fileName);

    String[] getAllowedRoles();
}
