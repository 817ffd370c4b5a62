/*
 * Binds the target server ID for each HTTP request into RemoteContext before passing the request
 * down the chain. The header wins over the request parameter; whichever is used is trimmed, stored
 * in RemoteContext and also exposed as the serverId request attribute.
 */
package com.garletia.common.remoting;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Servlet Filter that sets up {@link RemoteContext} using data extracted from
 * the <code>X-Remote-Server-Id</code> header (or, failing that, the
 * <code>serverId</code> parameter) of every HTTP request handled by
 * the application.
 */
public class RemoteContextSetupFilter implements Filter {

    public static final String HEADER_X_REMOTE_SERVER_ID = "X-Remote-Server-Id";
    public static final String PARAM_X_REMOTE_SERVER_ID = "serverId";

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
                         FilterChain filterChain) throws IOException, ServletException {

        // The cast assumes an HTTP request; any other ServletRequest causes a ClassCastException.
        HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
        String serverId = httpServletRequest.getHeader(HEADER_X_REMOTE_SERVER_ID);
        // A blank header, such as one holding only spaces, counts as absent, so the parameter is
        // consulted.
        if (StringUtils.isBlank(serverId)) {
            serverId = httpServletRequest.getParameter(PARAM_X_REMOTE_SERVER_ID);
        }
        if (StringUtils.isNotBlank(serverId)) {
            String id = serverId.trim();
            RemoteContext.setServerId(id);
            httpServletRequest.setAttribute(PARAM_X_REMOTE_SERVER_ID, id);
        } else{
        	// Without an ID the context is cleared instead of keeping whatever an earlier call
        	// stored.
        	RemoteContext.clear();
        }

        filterChain.doFilter(httpServletRequest, servletResponse);
    }

    @Override
    public void destroy() {
    }

}
