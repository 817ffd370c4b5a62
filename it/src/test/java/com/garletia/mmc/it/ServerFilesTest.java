/*
 * Drives one server's file endpoints in order, so each step relies on what the earlier ones left.
 * It creates conf/hello.txt and reads it back as a listing entry, as raw content and as metadata.
 * It then replaces the file, checks the agent's refusals, and deletes it. Request building and
 * status checks go through the base class helpers.
 */
package com.garletia.mmc.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

/**
 * A server's files (under its Mule home) through the REST API: list, upload, download, replace, delete,
 * and the agent's refusals (writing under .mule, leaving the Mule home).
 */
public class ServerFilesTest extends RegisteredServerTestBase {

    @Test
    public void managesTheFilesOfTheServer() throws Exception {
        String files = "/servers/" + serverId + "/files";
        // The test expects .mule to come first in the listing of the Mule home root.
        assertEquals(".mule", call("GET", files, null, 200).get("data").get(0).get("name").getTextValue());

        send("POST", files + "/conf/hello.txt", "hello world", 200);
        JsonNode listed = call("GET", files + "/conf", null, 200);
        assertEquals("hello.txt", listed.get("data").get(0).get("name").getTextValue());
        assertEquals("hello world", body(request("GET", files + "/conf/hello.txt"), "download", 200));
        // The metadata size is 11 because "hello world" is 5 + 1 + 5 bytes in UTF-8, exactly what
        // send wrote.
        assertEquals(11, call("GET", files + "/conf/hello.txt?metadata=true", null, 200).get("size").getIntValue());

        send("PUT", files + "/conf/hello.txt", "hello again", 200);
        assertEquals("hello again", body(request("GET", files + "/conf/hello.txt"), "download", 200));
        // PUT only replaces an existing file, so PUT to a missing path answers 404 instead of
        // creating it.
        send("PUT", files + "/conf/nothing.txt", "x", 404);
        assertEquals("That location does not exist.", body(request("GET", files + "/conf/nothing.txt"), "download", 404));

        // Only the prefix of the message is compared, because the refused path follows it.
        assertTrue(send("POST", files + "/.mule/x.txt", "x", 405).startsWith("Write access denied for "));
        // A "../" segment that leaves the Mule home is refused with 405, and the message echoes
        // the argument.
        assertEquals("Path must stay within the base directory for this service. Arg: ../outside.txt",
                send("POST", files + "/../outside.txt", "x", 405));

        call("DELETE", files + "/conf/hello.txt", null, 200);
        // The total reaches 0 only because hello.txt was the single entry under conf.
        assertEquals(0, call("GET", files + "/conf", null, 200).get("total").getIntValue());
    }

    /**
     * Sends the content as a raw UTF-8 octet-stream body. It returns the response text, and body
     * fails the test if the status differs from expectedStatus.
     */
    private static String send(String method, String path, String content, int expectedStatus) throws IOException {
        HttpURLConnection c = request(method, path);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/octet-stream");
        try (OutputStream out = c.getOutputStream()) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return body(c, method + " " + path, expectedStatus);
    }
}
