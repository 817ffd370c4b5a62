package com.garletia.common.remoting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.springframework.remoting.httpinvoker.AbstractHttpInvokerRequestExecutor;
import org.springframework.remoting.httpinvoker.HttpInvokerClientConfiguration;
import org.springframework.remoting.support.RemoteAccessor;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;

/**
 * Spring HTTP invoker request executor on Commons HttpClient 3 that can also send an
 * {@link InputStream} argument and receive an {@link InputStream} result.
 * <p>
 * Protocol, shared with <code>StreamSupportingHttpInvokerServiceExporter</code> on the agent: a call
 * with an <code>InputStream</code> argument, or to a method of the service interface that returns an
 * <code>InputStream</code>, is posted (chunked) with the content type {@value #CONTENT_TYPE_STREAMING}:
 * the length of the serialized invocation (a 4-byte int), the invocation with the stream argument set
 * to null, then the stream's bytes up to its end. Its reply is framed the same way: the length of
 * the serialized result, the result (value <code>Boolean.TRUE</code> when a stream is returned, null when
 * the method returned no stream, with nothing after it), then the returned
 * stream's bytes, which the caller reads from a stream that gives the connection back when closed.
 * Other calls are plain HTTP invoker calls. The socket timeout of a call is taken from
 * {@link RemoteContext#getSoTimeout()} when set.
 */
public class StreamSupportingHttpInvokerRequestExecutor extends AbstractHttpInvokerRequestExecutor
{
    public static final String CONTENT_TYPE_STREAMING = "application/x-java-serialized-object-with-stream";

    private static final int DEFAULT_MAX_CONNECTIONS_PER_HOST = 10;
    private static final int DEFAULT_MAX_TOTAL_CONNECTIONS = 100;
    private static final int DEFAULT_READ_TIMEOUT_MILLISECONDS = 60 * 1000;

    /**
     * Carries one call from getByteArrayOutputStream to doExecuteRequest on the same thread, since
     * the parent API passes only the serialized bytes between them.
     */
    private final ThreadLocal<PendingCall> pendingCall = new ThreadLocal<PendingCall>();

    private HttpClient httpClient;
    private ProtocolSocketFactory secureSocketFactory;

    public StreamSupportingHttpInvokerRequestExecutor()
    {
        MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
        connectionManager.getParams().setDefaultMaxConnectionsPerHost(DEFAULT_MAX_CONNECTIONS_PER_HOST);
        connectionManager.getParams().setMaxTotalConnections(DEFAULT_MAX_TOTAL_CONNECTIONS);
        this.httpClient = new HttpClient(connectionManager);
        // Defaults for the client built here: 10 connections per host, 100 in all, 60 s read
        // timeout. The other constructor leaves a given client's settings as they are.
        setReadTimeout(DEFAULT_READ_TIMEOUT_MILLISECONDS);
    }

    public StreamSupportingHttpInvokerRequestExecutor(HttpClient httpClient)
    {
        this.httpClient = httpClient;
    }

    public void setHttpClient(HttpClient httpClient)
    {
        this.httpClient = httpClient;
    }

    public HttpClient getHttpClient()
    {
        return httpClient;
    }

    public void setConnectTimeout(int timeout)
    {
        // Set on the connection manager, so it applies to every call through this client.
        this.httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(timeout);
    }

    public void setReadTimeout(int timeout)
    {
        this.httpClient.getParams().setSoTimeout(timeout);
    }

    /**
     * Socket factory used for <code>https</code> service URLs (client certificate, trust of the
     * agents); without one, the protocol registered with HttpClient is used.
     */
    public void setSecureSocketFactory(ProtocolSocketFactory secureSocketFactory)
    {
        this.secureSocketFactory = secureSocketFactory;
    }

    /**
     * Takes an <code>InputStream</code> argument out of the invocation before it is serialized;
     * {@link #doExecuteRequest} then sends it after the invocation.
     */
    @Override
    protected ByteArrayOutputStream getByteArrayOutputStream(RemoteInvocation invocation) throws IOException
    {
        // Clears anything left by an earlier call on this thread before the new one is recorded.
        pendingCall.remove();
        Object[] arguments = invocation.getArguments();
        int index = -1;
        for (int i = 0; arguments != null && i < arguments.length; i++)
        {
            if (arguments[i] instanceof InputStream)
            {
                if (index >= 0)
                {
                    throw new IllegalArgumentException("Only one InputStream argument can be sent, method "
                            + invocation.getMethodName());
                }
                index = i;
            }
        }
        if (index < 0)
        {
            pendingCall.set(new PendingCall(invocation, null));
            return super.getByteArrayOutputStream(invocation);
        }

        // The clone keeps the caller's argument array untouched. The stream slot is sent as null
        // and its bytes follow the invocation.
        Object[] rest = arguments.clone();
        rest[index] = null;
        RemoteInvocation withoutStream = new RemoteInvocation(invocation.getMethodName(),
                invocation.getParameterTypes(), rest);
        // Invocation attributes must travel with the copy, or the agent would not see them.
        withoutStream.setAttributes(invocation.getAttributes());
        ByteArrayOutputStream baos = super.getByteArrayOutputStream(withoutStream);
        pendingCall.set(new PendingCall(invocation, (InputStream) arguments[index]));
        return baos;
    }

    @Override
    protected RemoteInvocationResult doExecuteRequest(HttpInvokerClientConfiguration config,
        ByteArrayOutputStream baos) throws Exception
    {
        PendingCall call = pendingCall.get();
        // Removed at once, so a failure below leaves nothing behind for the thread's next call.
        pendingCall.remove();
        boolean returnsStream = call != null && returnsStream(config, call.invocation);
        // Framed protocol when a stream is sent or one is expected back. Otherwise it is a plain
        // HTTP invoker call.
        boolean streaming = call != null && (call.stream != null || returnsStream);

        PostMethod postMethod = streaming ? createPostMethodForStreaming(config) : createPostMethod(config);
        boolean release = true;
        try
        {
            if (streaming)
            {
                setRequestBody(config, postMethod, baos, call.stream);
            }
            else
            {
                setRequestBody(config, postMethod, baos);
            }
            executePostMethod(config, createHostConfiguration(config), getHttpClient(), postMethod);
            validateResponse(config, postMethod);
            InputStream responseBody = getResponseBody(config, postMethod);
            if (!streaming)
            {
                return readRemoteInvocationResult(responseBody, config.getCodebaseUrl());
            }

            // The reply is framed as well: the length, the result, then any stream bytes.
            RemoteInvocationResult result = readFramedResult(config, responseBody);
            // Exceptions and non-stream results need nothing after the frame, so the connection is
            // released in finally.
            if (!returnsStream || result.hasException())
            {
                return result;
            }
            if (!Boolean.TRUE.equals(result.getValue()))
            {
                // the method returned no stream (null)
                return new RemoteInvocationResult(null);
            }
            // The connection stays open while the caller reads the stream. Closing the returned
            // stream releases it, so the caller must close it.
            release = false;
            return new RemoteInvocationResult(new ReleasingInputStream(responseBody, postMethod));
        }
        finally
        {
            if (release)
            {
                postMethod.releaseConnection();
            }
        }
    }

    protected PostMethod createPostMethod(HttpInvokerClientConfiguration config) throws IOException
    {
        PostMethod postMethod = new PostMethod(getRequestPath(config));
        // The streaming variant replaces this content type afterwards.
        postMethod.setRequestHeader(HTTP_HEADER_CONTENT_TYPE, getContentType());
        if (isAcceptGzipEncoding())
        {
            postMethod.addRequestHeader(HTTP_HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
        }
        // A per-call timeout above 0 overrides the client's read timeout for this request only.
        Integer soTimeout = RemoteContext.getSoTimeout();
        if (soTimeout != null && soTimeout > 0)
        {
            postMethod.getParams().setSoTimeout(soTimeout);
        }
        return postMethod;
    }

    /**
     * A POST whose body (invocation and stream) is sent chunked, its length being unknown.
     */
    protected PostMethod createPostMethodForStreaming(HttpInvokerClientConfiguration config) throws IOException
    {
        PostMethod postMethod = createPostMethod(config);
        postMethod.setRequestHeader(HTTP_HEADER_CONTENT_TYPE, CONTENT_TYPE_STREAMING);
        postMethod.setContentChunked(true);
        return postMethod;
    }

    protected void setRequestBody(HttpInvokerClientConfiguration config, PostMethod postMethod,
        ByteArrayOutputStream baos) throws IOException
    {
        postMethod.setRequestEntity(new ByteArrayRequestEntity(baos.toByteArray(), getContentType()));
    }

    protected void setRequestBody(HttpInvokerClientConfiguration config, PostMethod postMethod,
        ByteArrayOutputStream baos, InputStream stream) throws IOException
    {
        byte[] invocation = baos.toByteArray();
        // Big-endian, as DataInputStream.readInt reads it on the agent. For example, 300 bytes
        // gives 0x00 0x00 0x01 0x2C.
        byte[] length = new byte[] {(byte) (invocation.length >>> 24), (byte) (invocation.length >>> 16),
                (byte) (invocation.length >>> 8), (byte) invocation.length};
        InputStream body = new SequenceInputStream(new ByteArrayInputStream(length), new ByteArrayInputStream(invocation));
        // With no stream argument (a call that only returns one), the body ends after the
        // invocation.
        if (stream != null)
        {
            body = new SequenceInputStream(body, stream);
        }
        // Length -1 makes HttpClient send the body chunked, since the stream's length is unknown.
        postMethod.setRequestEntity(new InputStreamRequestEntity(body, -1 /* chunked */, CONTENT_TYPE_STREAMING));
    }

    /**
     * The host configuration of a call: for an <code>https</code> URL and a
     * {@link #setSecureSocketFactory secure socket factory}, one that connects through it.
     */
    protected HostConfiguration createHostConfiguration(HttpInvokerClientConfiguration config) throws IOException
    {
        URL url = new URL(config.getServiceUrl());
        // A copy, so the client's shared host configuration is not changed per call.
        HostConfiguration hostConfig = new HostConfiguration(getHttpClient().getHostConfiguration());
        // Without an explicit port the scheme's default is used, for example 443 for https.
        int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
        if ("https".equalsIgnoreCase(url.getProtocol()) && secureSocketFactory != null)
        {
            // 443 is only the protocol's default; the port from the URL is still used.
            hostConfig.setHost(url.getHost(), port, new Protocol("https", secureSocketFactory, 443));
        }
        else
        {
            hostConfig.setHost(url.getHost(), port, Protocol.getProtocol(url.getProtocol().toLowerCase()));
        }
        return hostConfig;
    }

    protected void executePostMethod(HttpInvokerClientConfiguration config, HostConfiguration hostConfig,
        HttpClient httpClient, PostMethod postMethod) throws IOException
    {
        httpClient.executeMethod(hostConfig, postMethod);
    }

    protected void validateResponse(HttpInvokerClientConfiguration config, PostMethod postMethod)
        throws IOException
    {
        // Any status of 300 or more, redirects included, fails the call.
        if (postMethod.getStatusCode() >= HttpStatus.SC_MULTIPLE_CHOICES)
        {
            throw new HttpException("Did not receive successful HTTP response: status code = "
                    + postMethod.getStatusCode() + ", status message = [" + postMethod.getStatusText() + "]");
        }
    }

    protected InputStream getResponseBody(HttpInvokerClientConfiguration config, PostMethod postMethod)
        throws IOException
    {
        Header encoding = postMethod.getResponseHeader(HTTP_HEADER_CONTENT_ENCODING);
        if (encoding != null && encoding.getValue() != null
                && encoding.getValue().toLowerCase().contains(ENCODING_GZIP))
        {
            // The gzip decoder wraps the raw body, so the frame length is read from the
            // decompressed bytes.
            return new GZIPInputStream(postMethod.getResponseBodyAsStream());
        }
        return postMethod.getResponseBodyAsStream();
    }

    /**
     * Whether the called method of the service interface (known when the configuration is Spring's
     * HTTP invoker client) returns a stream.
     */
    protected boolean returnsStream(HttpInvokerClientConfiguration config, RemoteInvocation invocation)
    {
        // Without the service interface a result stream cannot be expected, and the call is sent
        // framed only if it has a stream argument.
        if (!(config instanceof RemoteAccessor) || ((RemoteAccessor) config).getServiceInterface() == null)
        {
            return false;
        }
        try
        {
            Method method = ((RemoteAccessor) config).getServiceInterface().getMethod(invocation.getMethodName(),
                invocation.getParameterTypes());
            return InputStream.class.isAssignableFrom(method.getReturnType());
        }
        catch (NoSuchMethodException e)
        {
            return false;
        }
    }

    private RemoteInvocationResult readFramedResult(HttpInvokerClientConfiguration config, InputStream responseBody)
        throws IOException, ClassNotFoundException
    {
        // The agent must send the 4-byte length first. readFully reads exactly that many bytes and
        // fails with EOFException if the body is shorter.
        DataInputStream in = new DataInputStream(responseBody);
        byte[] result = new byte[in.readInt()];
        in.readFully(result);
        return readRemoteInvocationResult(new ByteArrayInputStream(result), config.getCodebaseUrl());
    }

    /**
     * The path (and query) of the service URL: the host goes in the host configuration,
     * so that a secure socket factory set there is not replaced by the registered one.
     */
    private static String getRequestPath(HttpInvokerClientConfiguration config) throws IOException
    {
        URL url = new URL(config.getServiceUrl());
        // An empty URL path is sent as "/".
        String path = url.getPath().length() == 0 ? "/" : url.getPath();
        return url.getQuery() == null ? path : path + "?" + url.getQuery();
    }

    /**
     * The invocation as the caller made it, plus its stream argument; the stream is null when none
     * was passed.
     */
    private static final class PendingCall
    {
        private final RemoteInvocation invocation;
        private final InputStream stream;

        PendingCall(RemoteInvocation invocation, InputStream stream)
        {
            this.invocation = invocation;
            this.stream = stream;
        }
    }

    /**
     * Stream result: closing it gives the connection back.
     */
    private static final class ReleasingInputStream extends FilterInputStream
    {
        private final PostMethod postMethod;

        ReleasingInputStream(InputStream in, PostMethod postMethod)
        {
            super(in);
            this.postMethod = postMethod;
        }

        @Override
        public void close() throws IOException
        {
            // The connection is released even if closing the wrapped stream throws.
            try
            {
                super.close();
            }
            finally
            {
                postMethod.releaseConnection();
            }
        }
    }
}
