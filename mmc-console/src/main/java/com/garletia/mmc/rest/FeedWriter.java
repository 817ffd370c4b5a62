/*
 * Serializes an Abdera Feed straight to the response stream for Atom XML responses.
 */
package com.garletia.mmc.rest;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.apache.abdera.model.Feed;

/**
 * Writes an Abdera Atom feed as the body of a response (such as the alerts feed).
 */
@Provider
@Produces(MediaType.APPLICATION_ATOM_XML)
public class FeedWriter implements MessageBodyWriter<Feed> {

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Accepts Feed and any subtype, whatever the annotations or media type.
        return Feed.class.isAssignableFrom(type);
    }

    @Override
    public long getSize(Feed feed, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // -1 tells the JAX-RS runtime that the length is unknown, so no Content-Length is taken
        // from here.
        return -1;
    }

    @Override
    public void writeTo(Feed feed, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
        // Writes into the container's stream without closing it and leaves httpHeaders unchanged.
        feed.writeTo(entityStream);
    }
}
