/*
 * Turns an IllegalArgumentException escaping a resource, such as those from the upload name and
 * version checks, into a 400 response whose JSON ErrorMessage begins "Unrecognized argument: ".
 */
package com.garletia.mmc.rest;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.mule.galaxy.rest.ErrorMessage;

@Provider
public class IllegalArgumentExceptionMapper implements ExceptionMapper<IllegalArgumentException> {

    @Override
    public Response toResponse(IllegalArgumentException e) {
        return error("Unrecognized argument: " + e.getLocalizedMessage(),
                Response.status(400));
    }

    
    protected Response error(String message, Response.ResponseBuilder builder){
        return builder.type("application/json").entity(new ErrorMessage(message)).build();
    }
}
