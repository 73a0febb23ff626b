/* Stand-in for the PLM platform (see README): not the real product. */
package com.matrixone.servlet;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import matrix.db.Context;
import matrix.db.PlatformStore;

/**
 * The platform's sign-in: HTTP Basic against the seed's persons (401 otherwise), or a session
 * already signed in. The session keeps the person's Context and a CSRF token, which every answer
 * carries in the ENO_CSRF_TOKEN header.
 */
public class SignInFilter extends HttpFilter {
    public static final String CONTEXT = "matrix.db.Context";
    public static final String CSRF_TOKEN = "ENO_CSRF_TOKEN";

    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        String user = null;
        String header = request.getHeader("Authorization");
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            if (credentials.length == 2 && PlatformStore.get().authenticate(credentials[0], credentials[1])) {
                user = credentials[0];
            }
        } else if (Framework.isLoggedIn(request)) {
            user = Framework.getFrameContext(request).getUser();
        }
        if (user == null) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"PLM\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        HttpSession session = request.getSession(true);
        Context context = (Context) session.getAttribute(CONTEXT);
        if (context == null || !user.equals(context.getUser())) {
            session.setAttribute(CONTEXT, new Context(user));
        }
        if (session.getAttribute(CSRF_TOKEN) == null) {
            session.setAttribute(CSRF_TOKEN, UUID.randomUUID().toString());
        }
        response.setHeader(CSRF_TOKEN, (String) session.getAttribute(CSRF_TOKEN));
        chain.doFilter(request, response);
    }
}
