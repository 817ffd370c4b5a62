/*
 * Base class for the REST resources that turns failures into JSON error responses. Each helper
 * wraps a message in an ErrorMessage entity, chooses 500 for server-side failures and 400 for
 * rejected input, and logs only the 500 cases through the shared log.
 */
package com.garletia.mmc.rest;

import static javax.ws.rs.core.Response.status;

import com.garletia.mmc.ServerDownException;

import java.io.IOException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.PropertyException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.rest.ErrorMessage;

public abstract class AbstractResource {

    /**
     * getClass() returns the runtime subclass, so each concrete resource logs under its own
     * category.
     */
    protected final Log log = LogFactory.getLog(getClass());
    
    /**
     * Takes a builder that already carries the status, marks it as JSON and attaches the message,
     * so every helper below yields the same error body shape.
     */
    protected Response error(String message, ResponseBuilder status) {
        return status.type(MediaType.APPLICATION_JSON)
                     .entity(new ErrorMessage(message))
                     .build();
    }

    protected Response createRegistryExceptionResponse(RegistryException e) {
        log.error("Error creating new server.", e);
        // The exception text is appended in parentheses, e.g. a message of "timeout" gives "An
        // internal error has occurred (timeout)".
        return error("An internal error has occurred ("+e.getMessage()+")", status(500));
    }

    
    protected Response getClusterExceptionResponse(String id) {
    	// No exception is available here, so only the id that failed to resolve is logged.
    	log.error("Error getting the cluster name or id:"+id);
        return error("The Cluster with name or id ("+id+") can't be found", status(500));
    }

    protected Response createServerDownExceptionResponse(ServerDownException e) {
        log.error("A node or server is not responding.", e);
        return error("An internal error has occurred ("+e.getMessage()+")", status(500));
    }

    protected Response createPropertyExceptionResponse(PropertyException e) {
        // Client errors are not logged; the exception message is returned to the caller unchanged.
        return error(e.getMessage(), status(400));
    }

    protected Response createPolicyExceptionResponse(PolicyException e) {
        // The policy's own message follows a fixed prefix so the client sees why the resource was
        // refused.
        return error("Policies do not allow adding that resource: " + e.getMessage(), status(400));
    }

    protected Response createIOExceptionResponse(IOException e) {
        log.error("An error occurred while communicating with a server.", e);
        return error("An internal error has occurred ("+e.getMessage()+")", status(500));
    }
    
}
