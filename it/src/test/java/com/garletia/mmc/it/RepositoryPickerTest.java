package com.garletia.mmc.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.mule.galaxy.repository.rpc.ItemInfo;
import org.mule.galaxy.repository.rpc.RemoteRegistryService;
import org.mule.galaxy.util.SecurityUtils;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

/**
 * Repository picker: the deployment form's "add from repository" lists, through the registry service at
 * /handler/registry.rpc, the applications uploaded to the repository (items of type "Artifact" under
 * /Applications) and then the versions of the one picked.
 */
public class RepositoryPickerTest extends RegisteredServerTestBase {

    @Test
    public void listsUploadedApplicationsAndTheirVersions() throws Exception {
        String versionId = upload("shipping", "2.0");
        upload("shipping", "2.1");

        RemoteRegistryService registry = bean("registryRpc", RemoteRegistryService.class);
        signIn();
        ItemInfo app = null;
        for (ItemInfo item : registry.getItemsInPath("/Applications")) {
            if ("shipping".equals(item.getName())) {
                app = item;
            }
        }
        assertEquals("Artifact", app.getType());
        assertEquals("/Applications/shipping", app.getPath());

        List<String> versions = new ArrayList<String>();
        String pickedId = null;
        for (ItemInfo v : registry.getItemsInPath(app.getPath())) {
            versions.add(v.getName());
            if ("2.0".equals(v.getName())) {
                pickedId = v.getId();
            }
        }
        assertEquals(List.of("2.0", "2.1"), versions);
        // the form hands the version's id to the deployment, as the REST upload answered it
        assertEquals(versionId, pickedId);

        try {
            registry.getItemsInPath("/Default Workspace");
            fail("no such workspace");
        } catch (ItemNotFoundException expected) {
        }
        SecurityUtils.setLoggedInUser(null);
        try {
            registry.getItemsInPath("/Applications");
            fail("nobody signed in");
        } catch (RPCException expected) {
        }
    }

    private static String upload(String name, String version) throws Exception {
        String boundary = "----mmc-it";
        HttpURLConnection c = request("POST", "/repository");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\n" + name + "\r\n"
                    + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"version\"\r\n\r\n" + version + "\r\n"
                    + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                    + ".zip\"\r\nContent-Type: application/zip\r\n\r\nPK\u0005\u0006" + "\0".repeat(18)
                    + "\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        return new ObjectMapper().readTree(body(c, "upload " + name + " " + version, 200)).get("versionId").getTextValue();
    }
}
