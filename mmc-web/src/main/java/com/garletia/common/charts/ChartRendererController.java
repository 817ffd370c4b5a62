/*
 * Spring MVC controller that renders a chart for each request. It reduces the request parameters
 * through the injected renderer, renders them, and writes the bytes back as image/png. Any failure
 * is logged as a warning and answered with HTTP 504. It returns null, so no view is resolved after
 * the response is written.
 */
package com.garletia.common.charts;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

public class ChartRendererController extends AbstractController {
    
    private final Log logger = LogFactory.getLog(getClass());
    
    private AbstractChartRenderer chartRenderer;

    protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
        byte[] pngImage;
        try {
            
            final Map<String,String[]> params = request.getParameterMap();
            final Map<String,String> sanitizedParams = chartRenderer.sanitizeHttpRequestMap(params);
            
            pngImage = chartRenderer.render(sanitizedParams);
            response.setContentType("image/png");
            // If render returns null, as GraphChartRenderer does for an unknown chart type, write
            // throws and the request ends in the 504 branch.
            response.getOutputStream().write(pngImage);
        } catch(final Exception e) {
            if (logger.isWarnEnabled()) {
                logger.warn("Failed to render image");
            }
            
            
            response.sendError(HttpServletResponse.SC_GATEWAY_TIMEOUT);
        }
        // A null ModelAndView tells Spring the response has already been handled.
        return null;
    }


    public void setChartRenderer(AbstractChartRenderer chartRenderer) {
        this.chartRenderer = chartRenderer;
    }
  
    public AbstractChartRenderer getChartRenderer() {
        return chartRenderer;
    }
}
