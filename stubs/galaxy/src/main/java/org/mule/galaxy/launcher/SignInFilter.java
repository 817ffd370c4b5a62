/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mule.galaxy.security.User;
import org.mule.galaxy.util.SecurityUtils;

/**
 * The host's plain sign-in: HTTP Basic with the administrator's name and password from the settings;
 * the signed-in user is the current user (SecurityUtils) while the request runs.
 */
public class SignInFilter implements Filter {

    private final User user;
    private final String password;

    public SignInFilter(User user, String password) {
        this.user = user;
        this.password = password;
    }

    public void init(FilterConfig filterConfig) {
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        String header = request.getHeader("Authorization");
        String expected = user.getUsername() + ":" + password;
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)
                || !expected.equals(decode(header.substring(6).trim()))) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"Mule management console\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        // the session's cookie (JSESSIONID) is what the web client's XSRF tokens are made from
        request.getSession(true);
        try {
            SecurityUtils.setLoggedInUser(user);
            chain.doFilter(request, response);
        } finally {
            SecurityUtils.setLoggedInUser(null);
        }
    }

    private static String decode(String base64) {
        try {
            return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public void destroy() {
    }
}
