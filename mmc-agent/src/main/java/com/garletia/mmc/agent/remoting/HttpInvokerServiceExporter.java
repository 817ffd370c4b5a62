/*
 * HTTP invoker exporter that rejects requests aimed at a different Mule instance before handing
 * them to the stream-supporting parent exporter. It compares the servlet context's instanceId
 * attribute with the X-InstanceID request header.
 */
package com.garletia.mmc.agent.remoting;

import com.garletia.common.remoting.StreamSupportingHttpInvokerServiceExporter;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpInvokerServiceExporter extends StreamSupportingHttpInvokerServiceExporter
{
    public void handleRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        // getSession() creates a session when none exists, so each request may open one just to
        // reach the servlet context.
        final ServletContext context = request.getSession().getServletContext();
        Object id = context.getAttribute("instanceId");
        // The check is skipped when the context has no instanceId or the request sends no header;
        // only a present, unequal header fails, with an IOException.
        if (id != null)
        {
            String sourceId = request.getHeader("X-InstanceID");
            if (sourceId != null)
            {
                if (!sourceId.equals(id))
                {
                    String msg =
                        String.format("Mismatched Mule Instance ID:%n Requested: %s%n   Current: %s%n", sourceId, id);
                    throw new IOException(msg);
                }
            }
        }

        super.handleRequest(request, response);
    }

}
