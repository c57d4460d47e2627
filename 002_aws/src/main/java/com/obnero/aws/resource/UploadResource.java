/*
 * Generic multipart upload endpoint at POST /upload/{uploadKey}. The factory picks the application
 * resource for the key, and the caller's roles are checked against that resource's allowed roles.
 * Only then are the stream and file name handed to it, and its Response is returned unchanged.
 */
package com.obnero.aws.resource;

import com.obnero.aws.runtime.proxy.Transactional;

import java.io.InputStream;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.glassfish.jersey.server.internal.LocalizationMessages;

@Path("/upload")
public class UploadResource extends BaseResource {

    @Inject
    private ApplicationUploadResourceFactory applicationUploadResourceFactory;

    @POST
    @Path("/{uploadKey}")
    @Transactional
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response uploadFile(@PathParam("uploadKey") String uploadKey,
                               @FormDataParam("file") InputStream file,
                               @FormDataParam("file") FormDataContentDisposition fileDisposition) {

        // Both parameters read the same "file" form part: one as the content stream, the other as
        // its disposition carrying the client's file name.
        String fileName = fileDisposition.getFileName();
        ApplicationUploadResource applicationUploadResource = applicationUploadResourceFactory.create(uploadKey);

        assertRole(securityContext, applicationUploadResource.getAllowedRoles());

        return applicationUploadResource.uploadFile(uploadKey, file, fileName);
    }

    // -------------------------Private Methods------------------

    private void assertRole(SecurityContext securityContext, String[] rolesAllowed) {
        // With at least one required role, a request with no principal is rejected before any role
        // lookup.
        if ((rolesAllowed.length > 0) && !isAuthenticated(securityContext)) {
            throw new ForbiddenException(LocalizationMessages.USER_NOT_AUTHORIZED());
        }

        // The first matching role returns, so roles {admin, editor} with a caller in editor pass
        // on the second check. An empty array, or no match, reaches the throw below.
        for (String role : rolesAllowed) {
            if (securityContext.isUserInRole(role))
                return;
        }

        throw new ForbiddenException(LocalizationMessages.USER_NOT_AUTHORIZED());
    }

    private static boolean isAuthenticated(SecurityContext securityContext) {
        return securityContext.getUserPrincipal() != null;
    }
}
