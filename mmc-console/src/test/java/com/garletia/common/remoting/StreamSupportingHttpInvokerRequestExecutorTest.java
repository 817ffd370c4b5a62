/*
 * Tests StreamSupportingHttpInvokerRequestExecutor through a Spring HTTP invoker proxy for the
 * Files interface. The proxy talks to a JDK HttpServer on a loopback port, started before and
 * stopped after each test. The handler reads the request framing from the content type: a
 * streaming request carries the invocation after a length prefix, with any stream argument after
 * it. The response mirrors that framing: the length-prefixed result comes first, then any stream
 * content. The last test instead points the executor at a socket that never answers TLS.
 */
package com.garletia.common.remoting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garletia.common.security.httpclient.AuthSSLProtocolSocketFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.remoting.RemoteAccessException;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;

/**
 * The executor behind a Spring HTTP invoker proxy, against a loopback server that speaks the stream
 * protocol of the agent's exporter.
 */
public class StreamSupportingHttpInvokerRequestExecutorTest {

    /**
     * upload and download move InputStreams while size does not, so the tests cover both the
     * stream protocol and plain calls.
     */
    public interface Files {
        InputStream upload(String name, InputStream content);

        InputStream download(String name);

        Integer size(String name);
    }

    private HttpServer server;
    private Files files;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress() when the
        // service URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/files", this::handle);
        server.start();

        HttpInvokerProxyFactoryBean proxy = new HttpInvokerProxyFactoryBean();
        proxy.setServiceInterface(Files.class);
        proxy.setServiceUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/api/files");
        proxy.setHttpInvokerRequestExecutor(new StreamSupportingHttpInvokerRequestExecutor());
        // afterPropertiesSet builds the proxy from the settings above, so it must run before
        // getObject.
        proxy.afterPropertiesSet();
        files = (Files) proxy.getObject();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Upper-cases an uploaded stream and sends it back; "downloads" a file's name; tells a name's length. */
    private void handle(HttpExchange exchange) throws IOException {
        // Picks the framing from the request's content type. Streaming requests prefix the
        // invocation with a four-byte length; all others are the bare serialized invocation, read
        // to the end of the body.
        boolean streaming = StreamSupportingHttpInvokerRequestExecutor.CONTENT_TYPE_STREAMING.equals(
                exchange.getRequestHeaders().getFirst("Content-Type"));
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        byte[] serialized;
        if (streaming) {
            // The length prefix splits the invocation bytes from the stream content that follows
            // in the same body; the upload bytes stay unread in "in" for the upload branch.
            serialized = new byte[in.readInt()];
            in.readFully(serialized);
        } else {
            serialized = IOUtils.toByteArray(in);
        }
        RemoteInvocation invocation;
        try {
            invocation = (RemoteInvocation) new ObjectInputStream(new ByteArrayInputStream(serialized)).readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
        // Every Files method takes the name as its first argument, so the name is read before
        // dispatching.
        String name = (String) invocation.getArguments()[0];

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(result);
        byte[] content = null;
        // Upload echoes the name and content upper-cased, so "a.txt" and "hello agent" give
        // "A.TXT:HELLO AGENT". The TRUE result precedes the stream written after it, and the
        // client returns that stream.
        if ("upload".equals(invocation.getMethodName())) {
            content = (name + ":" + IOUtils.toString(in, StandardCharsets.UTF_8)).toUpperCase().getBytes(StandardCharsets.UTF_8);
            oos.writeObject(new RemoteInvocationResult(Boolean.TRUE));
        } else if ("download".equals(invocation.getMethodName()) && name.startsWith("missing")) {
            oos.writeObject(new RemoteInvocationResult((Object) null));
        } else if ("download".equals(invocation.getMethodName())) {
            content = ("content of " + name).getBytes(StandardCharsets.UTF_8);
            oos.writeObject(new RemoteInvocationResult(Boolean.TRUE));
        } else {
            // Size answers with the name's length as a plain result, so "c.txt" gives 5.
            oos.writeObject(new RemoteInvocationResult(name.length()));
        }
        oos.close();

        // A length of 0 makes the JDK server send a chunked body, because the response size is not
        // known before writing.
        exchange.sendResponseHeaders(200, 0);
        DataOutputStream out = new DataOutputStream(exchange.getResponseBody());
        // Only streaming responses carry the length prefix, matching the request framing.
        if (streaming) {
            out.writeInt(result.size());
        }
        result.writeTo(out);
        // Stream content goes after the serialized result, so the client reads the result first
        // and then the stream.
        if (content != null) {
            out.write(content);
        }
        out.close();
    }

    /**
     * Reads the whole stream as UTF-8 and closes it in the finally block even when reading fails.
     */
    private static String read(InputStream stream) throws IOException {
        try {
            return IOUtils.toString(stream, StandardCharsets.UTF_8);
        } finally {
            stream.close();
        }
    }

    @Test
    public void streamArgumentIsSentAfterTheInvocationAndStreamResultReadAfterTheResult() throws Exception {
        InputStream upload = new ByteArrayInputStream("hello agent".getBytes(StandardCharsets.UTF_8));
        assertEquals("A.TXT:HELLO AGENT", read(files.upload("a.txt", upload)));
    }

    @Test
    public void methodReturningAStreamIsCalledWithTheStreamProtocol() throws Exception {
        assertEquals("content of b.txt", read(files.download("b.txt")));
    }

    @Test
    public void aNullStreamResultIsNull() {
        assertNull(files.download("missing.txt"));
    }

    @Test
    public void otherCallsArePlainHttpInvokerCalls() {
        assertEquals(Integer.valueOf(5), files.size("c.txt"));
    }

    /** The TLS handshake, made when the connection opens, waits no longer than the read timeout. */
    @Test(timeout = 10000)
    public void anUnansweredTlsHandshakeTimesOut() throws Exception {
        // A listening socket that is never accepted: connections queue at the TCP level, but
        // nothing replies, so the TLS handshake stalls.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // An empty key store loaded from nothing is enough, because no server handshake
            // message ever arrives that would need keys or trusted certificates.
            KeyStore empty = KeyStore.getInstance("JKS");
            empty.load(null, null);
            StreamSupportingHttpInvokerRequestExecutor executor = new StreamSupportingHttpInvokerRequestExecutor();
            executor.setSecureSocketFactory(new AuthSSLProtocolSocketFactory(empty, empty, "", null, null, false));
            // The read timeout is 500 ms, so the test's 10-second limit fails the test if the
            // handshake waits without bound.
            executor.setReadTimeout(500);
            HttpInvokerProxyFactoryBean proxy = new HttpInvokerProxyFactoryBean();
            proxy.setServiceInterface(Files.class);
            proxy.setServiceUrl("https://127.0.0.1:" + silent.getLocalPort() + "/api/files");
            proxy.setHttpInvokerRequestExecutor(executor);
            proxy.afterPropertiesSet();
            ((Files) proxy.getObject()).size("c.txt");
            fail("answered");
        } catch (RemoteAccessException e) {
            // Spring wraps the failure in RemoteAccessException; checking the cause shows that the
            // timeout, and not some other I/O error, ended the call.
            assertTrue(e.getCause() instanceof SocketTimeoutException);
        }
    }
}
