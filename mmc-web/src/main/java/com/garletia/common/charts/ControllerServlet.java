package com.garletia.common.charts;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.mvc.Controller;

/**
 * Serves one Spring MVC controller (such as a {@link ChartRendererController}) as a servlet of its own, for a host
 * that maps servlets by path but runs no dispatcher servlet.
 */
public class ControllerServlet extends HttpServlet {

    private final transient Controller controller;

    public ControllerServlet(Controller controller) {
        this.controller = controller;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            controller.handleRequest(request, response);
        } catch (ServletException | IOException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }
}
