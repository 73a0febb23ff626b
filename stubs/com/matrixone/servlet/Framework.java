/* Stand-in for the PLM platform (see README): not the real product. */
package com.matrixone.servlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import matrix.db.Context;

public class Framework {
    public static boolean isLoggedIn(HttpServletRequest request) {
        return getFrameContext(request) != null;
    }

    /** @return the context of the signed-in session, null without one */
    public static Context getFrameContext(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        return (session == null) ? null : (Context) session.getAttribute(SignInFilter.CONTEXT);
    }
}
