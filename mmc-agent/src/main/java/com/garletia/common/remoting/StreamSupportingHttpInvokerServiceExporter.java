package com.garletia.common.remoting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.springframework.remoting.httpinvoker.HttpInvokerServiceExporter;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;

/**
 * An HTTP invoker exporter whose methods may take or return an {@link InputStream}.
 * <p>
 * A request of content type {@value #CONTENT_TYPE_STREAMING} is framed as: an int
 * n, n bytes of the serialized {@link RemoteInvocation} (an {@code InputStream}
 * argument is null there), then the bytes of the {@code InputStream} argument, up
 * to the end of the request. The reply is framed the same way: an int n, n bytes
 * of the serialized {@link RemoteInvocationResult} (when the method returned an
 * {@code InputStream}: the value {@link Boolean#TRUE}, then the bytes of the stream;
 * when it returned a null stream: the value null, and nothing follows).
 * Any other request is a plain HTTP invoker request.
 */
public class StreamSupportingHttpInvokerServiceExporter extends HttpInvokerServiceExporter {

    public static final String CONTENT_TYPE_STREAMING = "application/x-java-serialized-object-with-stream";

    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String contentType = request.getContentType();
        // A null content type, or any other type, takes the plain HTTP invoker path. startsWith
        // lets parameters after the type, such as a charset, still match.
        if (contentType == null || !contentType.startsWith(CONTENT_TYPE_STREAMING)) {
            super.handleRequest(request, response);
            return;
        }
        try {
            DataInputStream in = new DataInputStream(request.getInputStream());
            // The frame has to be read in full before the request stream is handed to the method.
            // After that the stream is positioned at the first byte of the InputStream argument.
            RemoteInvocation invocation = readFramedInvocation(in);
            insertStream(invocation, in);
            RemoteInvocationResult result = invokeAndCreateResult(invocation, getProxy());
            InputStream returned = null;
            if (result.getValue() instanceof InputStream) {
                returned = (InputStream) result.getValue();
                // An InputStream cannot go into the serialized result, so TRUE marks that stream
                // bytes follow the frame.
                result = new RemoteInvocationResult(Boolean.TRUE);
            }
            response.setContentType(CONTENT_TYPE_STREAMING);
            writeFramed(result, returned, response.getOutputStream());
        } catch (ClassNotFoundException e) {
            throw new ServletException("Class not found while reading the remote invocation", e);
        }
    }

    protected RemoteInvocation readFramedInvocation(DataInputStream in) throws IOException, ClassNotFoundException {
        int length = in.readInt();
        if (length < 0) {
            throw new IOException("Invalid remote invocation length: " + length);
        }
        // The object stream reads from a copy of exactly length bytes. Reading from in directly
        // could read past the frame and consume the argument's bytes.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // At most length bytes are copied, so a shorter count means the request ended inside the
        // frame.
        if (IOUtils.copyLarge(in, buffer, 0, length) != length) {
            throw new IOException("Unexpected end of the remote invocation");
        }
        byte[] bytes = buffer.toByteArray();
        ObjectInputStream ois = createObjectInputStream(new ByteArrayInputStream(bytes));
        try {
            Object invocation = doReadRemoteInvocation(ois);
            return (RemoteInvocation) invocation;
        } finally {
            ois.close();
        }
    }

    /**
     * Puts the rest of the request in place of the (null) {@code InputStream} argument of the method.
     */
    protected void insertStream(RemoteInvocation invocation, InputStream rest) {
        Method method;
        try {
            method = getServiceInterface().getMethod(invocation.getMethodName(), invocation.getParameterTypes());
        } catch (NoSuchMethodException e) {
            // With no matching method on the service interface, the arguments stay as they were
            // sent.
            return;
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] arguments = invocation.getArguments();
        for (int i = 0; i < types.length && i < arguments.length; i++) {
            // Only the first InputStream parameter that arrived as null receives the rest of the
            // request. Any later ones stay null.
            if (InputStream.class.isAssignableFrom(types[i]) && arguments[i] == null) {
                arguments[i] = rest;
                return;
            }
        }
    }

    protected void writeFramed(RemoteInvocationResult result, InputStream returned, OutputStream out) throws IOException {
        // The result is serialized to memory first because its length has to be written before it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream oos = createObjectOutputStream(bytes);
        doWriteRemoteInvocationResult(result, oos);
        oos.flush();
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(bytes.size());
        bytes.writeTo(data);
        if (returned != null) {
            try {
                IOUtils.copyLarge(returned, data);
            } finally {
                // The returned stream is closed even when copying it to the response fails.
                returned.close();
            }
        }
        data.flush();
    }
}
