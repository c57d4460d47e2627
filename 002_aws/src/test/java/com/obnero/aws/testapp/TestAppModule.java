/*
 * Binds the test application's collaborators for the runtime. Users come from DbUserProvider, and
 * the IDM basic-auth detail is a fixed name and password. Every upload goes to a resource that
 * echoes what it received.
 */
package com.obnero.aws.testapp;

import com.google.inject.AbstractModule;
import com.obnero.aws.resource.ApplicationUploadResource;
import com.obnero.aws.resource.ApplicationUploadResourceFactory;
import com.obnero.aws.runtime.proxy.ApplicationUserIdProvider;
import com.obnero.aws.runtime.proxy.BasicAuthDetail;
import com.obnero.aws.runtime.proxy.IDMBasicAuthDetailProvider;

import javax.ws.rs.core.Response;

/**
 * The Guice module of the test application, the caller of the runtime
 */
public class TestAppModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(ApplicationUserIdProvider.class).to(DbUserProvider.class);
        bind(IDMBasicAuthDetailProvider.class).toInstance(() -> new BasicAuthDetail("idm", "idm-secret"));
        // The upload key is ignored and each call builds a new resource. Key k with file a.txt
        // holding hi answers k:a.txt:hi.
        bind(ApplicationUploadResourceFactory.class).toInstance(uploadKey -> new ApplicationUploadResource() {
            @Override
            public Response uploadFile(String key, java.io.InputStream file, String fileName) {
                try {
                    // Decodes the bytes with the platform's default charset.
                    return Response.ok(key + ":" + fileName + ":" + new String(file.readAllBytes())).build();
                } catch (java.io.IOException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public String[] getAllowedRoles() {
                // Callers need the uploader role, which getRolesByUserName reads from app_user.
                return new String[]{"uploader"};
            }
        });
    }
}
