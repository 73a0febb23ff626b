/* Stand-in for the PLM platform (see README): not the real product. */
package com.lanvebex.platform.restServices;

import com.matrixone.servlet.Framework;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import matrix.db.Context;

/** Base of the REST services: gives the signed-in caller's context. */
public class RestService {
    protected Context getAuthenticatedContext(HttpServletRequest request, boolean required) {
        Context context = Framework.getFrameContext(request);
        if (context == null && required) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
        return context;
    }
}
