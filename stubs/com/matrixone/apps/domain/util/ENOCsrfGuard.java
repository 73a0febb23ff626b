/* Stand-in for the PLM platform (see README): not the real product. */
package com.matrixone.apps.domain.util;

import com.matrixone.servlet.SignInFilter;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpSession;

import matrix.db.Context;

public class ENOCsrfGuard {
    /** @return {"ENO_CSRF_TOKEN": the session's token} */
    public static JsonObject getCSRFTokenJson_New(Context context, HttpSession session) throws FrameworkException {
        if (session == null || session.getAttribute(SignInFilter.CSRF_TOKEN) == null) {
            throw new FrameworkException("No CSRF token: no signed-in session");
        }
        return Json.createObjectBuilder().add("ENO_CSRF_TOKEN", (String) session.getAttribute(SignInFilter.CSRF_TOKEN)).build();
    }
}
