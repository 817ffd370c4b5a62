/*
 * Maps ItemModifiedException to 412 with a JSON ErrorMessage that quotes the exception's
 * lastModified date as the modification time and its current date as the supplied one.
 */
package com.garletia.mmc.rest;

import java.text.SimpleDateFormat;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.mule.galaxy.ItemModifiedException;
import org.mule.galaxy.rest.ErrorMessage;

@Provider
public class ItemModifiedExceptionMapper implements ExceptionMapper<ItemModifiedException> {

    @Override
    public Response toResponse(ItemModifiedException e) {
        // Each date gets a fresh SimpleDateFormat using the default locale and time zone.
        // SimpleDateFormat is not thread-safe, so no formatter is shared across requests.
        return error(new StringBuilder()
	        	.append("Resource has been modified on <")
	        	.append(new SimpleDateFormat("E, d MMM yyyy HH:mm:ss.SS z").format(e.getLastModified()))
	        	.append("> ").append("but supplied resource dates from <")
	        	.append(new SimpleDateFormat("E, d MMM yyyy HH:mm:ss.SS z").format(e.getCurrent()))
	        	.append(">").toString(),
        		Response.status(412));
    }

    
    protected Response error(String message, Response.ResponseBuilder builder){
        return builder.type("application/json").entity(new ErrorMessage(message)).build();
    }
}
