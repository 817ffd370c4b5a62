/*
 * Tests the console's application repository and deployments through the REST API, with a few
 * steps taken through the web client's service beans. Helpers build a one-entry zip archive in
 * memory and upload it as a multipart form. The deployment test chains calls whose results feed
 * later ones: each change returns a new deployment id, and each change must quote the latest
 * lastModified value, fetched with d(). Deployment effects are checked on disk under the directory
 * named by the mule.home system property.
 */
package com.garletia.mmc.it;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.mule.galaxy.Registry;
import org.mule.galaxy.artifact.Artifact;
import org.mule.galaxy.ee.common.dto.ApplicationDescriptor;
import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.DeploymentVersion;

import com.garletia.mmc.DeploymentManager;
import com.garletia.mmc.client.MmcServiceImpl;
import com.garletia.mmc.client.util.MmcUIUtil;

/**
 * Through the REST API: the application repository (upload versions, list, download, delete) and
 * deployments of a repository application to the registered server (create, deploy, undeploy, redeploy, add and
 * remove applications and targets, status, delete).
 */
public class RepositoryAndDeploymentsTest extends RegisteredServerTestBase {

    @Test
    public void repository() throws Exception {
        byte[] archive = archive("<mule/>");
        JsonNode v1 = upload("orders", "1.0", "orders.zip", archive, 200);
        String appId = v1.get("applicationId").getTextValue();
        // A different configuration, so version 1.1 has different bytes from 1.0.
        String v2 = upload("orders", "1.1", "orders.zip", archive("<mule></mule>"), 200).get("versionId").getTextValue();
        // Repeating a name and version is refused with 409, even though the archive differs.
        upload("orders", "1.1", "orders.zip", archive, 409);
        // A file name not ending in .zip is refused with 400 before any version is stored.
        upload("orders", "1.2", "orders.txt", archive, 400);

        // data holds one entry per version of the application, here 1.0 and 1.1 in that order.
        JsonNode app = call("GET", "/repository/" + appId, null, 200).get("data");
        assertEquals(2, app.size());
        assertEquals("1.0", app.get(0).get("name").getTextValue());
        assertEquals("/Applications/orders", app.get(1).get("parentPath").getTextValue());

        // download: the stored archive of a version, as the deployer reads it
        signIn();
        // The registry item for the version's id keeps the uploaded bytes in its artifact
        // property.
        Artifact stored = (Artifact) bean("registry", Registry.class)
                .getItemById(v1.get("versionId").getTextValue()).getProperty("artifact");
        try (InputStream in = stored.getInputStream()) {
            assertArrayEquals(archive, in.readAllBytes());
        }

        // Deleting a version by its versionId leaves the application with one version.
        body(request("DELETE", "/repository/" + v2), "delete version", 200);
        assertEquals(1, call("GET", "/repository/" + appId, null, 200).get("data").size());
        body(request("DELETE", "/repository/local$nothere"), "DELETE unknown", 404);
    }

    @Test
    public void uploadWithEmptyVersion() throws Exception {
        // the web client's form posts its Version field empty when none is given: the console dates the version
        String appId = upload("dated", "", "dated.zip", archive("<mule/>"), 200).get("applicationId").getTextValue();
        String version = call("GET", "/repository/" + appId, null, 200).get("data").get(0).get("name").getTextValue();
        // The generated name is eight digits, a hyphen, then two digits, a colon and two digits.
        assertTrue(version, version.matches("\\d{8}-\\d\\d:\\d\\d"));
    }

    @Test
    public void deployments() throws Exception {
        String v1 = upload("billing", "1.0", "billing.zip", archive("<mule/>"), 200).get("versionId").getTextValue();
        String v2 = upload("invoices", "1.0", "invoices.zip", archive("<mule/>"), 200).get("versionId").getTextValue();
        // A deployment with no servers is refused with 400 and a plain-text body.
        refused("POST", "/deployments", "{\"name\":\"d1\",\"servers\":[]}", 400);

        JsonNode d = call("POST", "/deployments", "{\"name\":\"d1\",\"servers\":[\"" + serverId + "\"],\"applications\":[\""
                + v1 + "\"]}", 200);
        assertEquals("UNDEPLOYED", d.get("status").getTextValue());
        // A second deployment with an existing name is refused with 409.
        refused("POST", "/deployments", "{\"name\":\"d1\",\"servers\":[\"" + serverId + "\"],\"applications\":[\"" + v1
                + "\"]}", 409);
        String id = d.get("id").getTextValue();
        // unvalidated, the request's targets and applications are taken all the same
        JsonNode unvalidated = call("POST", "/deployments?validate=false", "{\"name\":\"d0\",\"servers\":[\"" + serverId
                + "\"],\"applications\":[\"" + v1 + "\"]}", 200);
        assertEquals(1, unvalidated.get("applications").size());
        body(request("DELETE", "/deployments/" + unvalidated.get("id").getTextValue()), "delete", 200);

        // the Mule runtime stand-in unpacks the archive under apps/ and starts an application of that name (with no
        // flows: it does not read Mule configurations)
        String apps = "/servers/" + serverId + "/applications";
        assertEquals("The deployments were deployed", body(request("POST", "/deployments/" + id + "/deploy"), "deploy", 200));
        assertEquals("DEPLOYED", call("GET", "/deployments/" + id, null, 200).get("status").getTextValue());
        String status = null;
        for (JsonNode app : call("GET", apps, null, 200).get("data")) {
            // The server names the application "<name>-v<version>"; if none matches, status stays
            // null and the next assertion fails.
            if (app.get("name").getTextValue().equals("billing-v1.0")) {
                status = app.get("status").getTextValue();
            }
        }
        assertEquals("STARTED", status);
        File folder = new File(System.getProperty("mule.home"), "apps/billing-v1.0");
        assertTrue(new File(folder, "mule-config.xml").isFile());
        assertEquals("The deployments were undeployed", body(request("POST", "/deployments/" + id + "/undeploy"), "undeploy", 200));
        assertEquals("UNDEPLOYED", call("GET", "/deployments/" + id, null, 200).get("status").getTextValue());
        // After the undeploy the server's list still totals one entry, while the unpacked folder
        // is gone.
        assertEquals(1, call("GET", apps, null, 200).get("total").getIntValue());
        assertFalse(folder.exists());
        assertEquals("The deployments were redeployed", body(request("POST", "/deployments/" + id + "/redeploy"), "redeploy", 200));
        // The ?server= filter lists deployments targeting the registered server; d1 is the only
        // one.
        assertEquals("DEPLOYED", call("GET", "/deployments?server=" + serverId, null, 200).get("data").get(0)
                .get("status").getTextValue());
        // the web client's redeploy, through its RPC service, reads as a success
        signIn();
        assertTrue(MmcUIUtil.isDeploymentSuccessful(bean("mmcService", MmcServiceImpl.class)
                .redeploy(Collections.singletonList(id))));

        // each change makes a new version of the deployment, checked against the last one seen
        refused("PUT", "/deployments/" + id + "/add", "{\"applications\":[\"" + v2 + "\"]}", 422);
        d = call("PUT", "/deployments/" + id + "/add", "{\"lastModified\":\"" + d(id) + "\",\"applications\":[\"" + v2
                + "\"]}", 200);
        assertEquals(2, d.get("applications").size());
        // Later requests must use the id of the new deployment version, not the old one.
        id = d.get("id").getTextValue();
        // a second version of an application in the deployment is refused, as by its creation
        String v3 = upload("invoices", "2.0", "invoices.zip", archive("<mule/>"), 200).get("versionId").getTextValue();
        // invoices 1.0 is already in the deployment, so adding invoices 2.0 is refused with 400
        // and the deployment keeps its two applications.
        assertTrue(refused("PUT", "/deployments/" + id + "/add", "{\"lastModified\":\"" + d(id) + "\",\"applications\":[\""
                + v3 + "\"]}", 400).contains("The application invoices is in the deployment more than once."));
        assertEquals(2, call("GET", "/deployments/" + id, null, 200).get("applications").size());
        // Removing v1 and the only server leaves a deployment with v2 and no targets.
        d = call("PUT", "/deployments/" + id + "/remove", "{\"lastModified\":\"" + d(id) + "\",\"applications\":[\""
                + v1 + "\"],\"servers\":[\"" + serverId + "\"]}", 200);
        assertEquals(v2, d.get("applications").get(0).getTextValue());
        assertEquals(0, d.get("servers").size());
        id = d.get("id").getTextValue();

        assertEquals("The deployments were deleted", body(request("DELETE", "/deployments/" + id), "delete", 200));
        // Zero, because d0 was deleted earlier and this delete removes the last deployment.
        assertEquals(0, call("GET", "/deployments", null, 200).get("total").getIntValue());
    }

    @Test
    public void leavingAGroupKeepsTheApplicationsOfOtherDeployments() throws Exception {
        String v = upload("shared", "1.0", "shared.zip", archive("<mule/>"), 200).get("versionId").getTextValue();
        String groupId = call("POST", "/serverGroups", "{\"name\":\"Shared\"}", 201).get("id").getTextValue();
        // the group's members and a deployment to the group, as the web client makes them, and one to the server of
        // the same application
        signIn();
        MmcServiceImpl mmc = bean("mmcService", MmcServiceImpl.class);
        // The server joins the group through the web client's RPC service, before the group
        // deployment targets it.
        mmc.addToGroup(Collections.singletonList(serverId), groupId);
        DeploymentManager deployments = bean("deploymentManager", DeploymentManager.class);
        Deployment toGroup = new Deployment(null, "to the group");
        toGroup.setLatest(new DeploymentVersion());
        toGroup.getLatest().addServerId(groupId);
        ApplicationDescriptor shared = new ApplicationDescriptor();
        shared.setId(v);
        toGroup.getLatest().addApplication(shared);
        // Created through the DeploymentManager as the web client does; the group id stands in the
        // server list.
        String groupDeployment = deployments.create(toGroup);
        deployments.deploy(Collections.singletonList(groupDeployment));
        // A second deployment of the same version, aimed directly at the server, so the
        // application has two deployments behind it.
        String direct = call("POST", "/deployments", "{\"name\":\"to the server\",\"servers\":[\"" + serverId
                + "\"],\"applications\":[\"" + v + "\"]}", 200).get("id").getTextValue();
        body(request("POST", "/deployments/" + direct + "/deploy"), "deploy", 200);

        mmc.removeFromGroup(Collections.singletonList(serverId), groupId);
        // the console takes the server's leaving on its event thread, at once: the application stays all along
        File config = new File(System.getProperty("mule.home"), "apps/shared-v1.0/mule-config.xml");
        // Checks twelve times at 250 ms intervals, about 3 s in all; a single missing moment fails
        // the test.
        for (int i = 0; i < 12; i++) {
            Thread.sleep(250);
            assertTrue(config.isFile());
        }
    }

    /** A request answered with a plain-text error. */
    private static String refused(String method, String path, String json, int expected) throws IOException {
        // Sends the JSON body with a JSON content type and returns the response text, expecting
        // the given status code.
        HttpURLConnection c = request(method, path);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return body(c, method + " " + path, expected);
    }

    /**
     * Returns the deployment's current lastModified text, which every PUT to /add and /remove must
     * quote.
     */
    private static String d(String id) throws IOException {
        return call("GET", "/deployments/" + id, null, 200).get("lastModified").getTextValue();
    }

    private static byte[] archive(String config) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the zip stream writes its central directory, so toByteArray must run only after
        // the try block.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("mule-config.xml"));
            zip.write(config.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** POST /repository as the web client's upload form does (multipart: name, version, file). */
    private static JsonNode upload(String name, String version, String fileName, byte[] content, int expected)
            throws IOException {
        // The boundary string must not occur in any part; the archives here are small zips of a
        // short configuration.
        String boundary = "----mmc-it";
        HttpURLConnection c = request("POST", "/repository");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\n" + name + "\r\n"
                    + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"version\"\r\n\r\n" + version + "\r\n"
                    + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                    + "\"\r\nContent-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(content);
            // The closing delimiter ends in "--", as multipart/form-data requires.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        String body = body(c, "upload " + name + " " + version, expected);
        // Parses the JSON only on 200; for any other expected code it returns null, and callers
        // ignore the result.
        return expected == 200 ? new ObjectMapper().readTree(body) : null;
    }
}
