/*
 * Tests the REST id validators and CreateDeploymentRequestManager against managers made as dynamic
 * proxies. setUp wires one known cluster "c1", a group "g1" holding the standalone server "s$1"
 * and the clustered server "s$2", and an application store whose get throws NotFoundException. The
 * tests expect an unknown or unfit id to raise NotValidIdException with that id and its kind, a
 * null or empty set to give null, and the manager to copy validated servers and clusters into the
 * deployment's latest version.
 */
package com.garletia.mmc.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.garletia.mmc.ClusterManager;
import com.garletia.mmc.Server;
import com.garletia.mmc.ServerManager;
import com.garletia.mmc.deployment.ApplicationDAO;
import com.garletia.mmc.rest.dto.DeploymentRequest;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.Results;
import org.mule.galaxy.ee.common.dto.ApplicationDescriptor;
import org.mule.galaxy.ee.common.dto.Cluster;
import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.DeploymentVersion;
import org.mule.galaxy.ee.common.dto.ServerGroup;

public class DeploymentRequestValidationTest {

    /** An interface whose named methods answer the given values (or throw them); other methods answer null. */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, final Map<String, Object> answers) {
        // The handler looks up only the method name, so overloads share one answer and arguments
        // are ignored. A Throwable answer is thrown instead of returned. A method missing from the
        // map answers null, which the proxy turns into a NullPointerException if that method
        // returns a primitive.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Object answer = answers.get(method.getName());
            if (answer instanceof Throwable) {
                throw (Throwable) answer;
            }
            return answer;
        });
    }

    /**
     * A HashSet ignores order and duplicates; ids() with no arguments gives the empty set.
     */
    private static Set<String> ids(String... ids) {
        return new HashSet<String>(Arrays.asList(ids));
    }

    private ClusterIdsValidator clusterIdsValidator;
    private ServerIdsValidator serverIdsValidator;
    private ApplicationIdsValidator applicationIdsValidator;

    @Before
    public void setUp() {
        Cluster cluster = new Cluster();
        cluster.setId("c1");
        clusterIdsValidator = new ClusterIdsValidator();
        // listAll answers only "c1", so any other cluster id is unknown to the validator.
        clusterIdsValidator.setClusterManager(fake(ClusterManager.class,
                Collections.<String, Object> singletonMap("listAll", Arrays.asList(cluster))));

        Server standalone = new Server("s$1", "standalone");
        Server clustered = new Server("s$2", "clustered");
        // Only "s$2" gets a cluster status, and the test below expects such a server to be refused
        // as a target.
        clustered.setClusterStatus("RUNNING");
        ServerGroup group = new ServerGroup();
        group.setId("g1");
        Map<String, Object> servers = new java.util.HashMap<String, Object>();
        // Both entries answer the same for any argument, so every group lookup sees both servers
        // and the single group "g1".
        servers.put("getServersForGroup", new Results<Server>(Arrays.asList(standalone, clustered)));
        servers.put("getServerGroups", Arrays.asList(group));
        serverIdsValidator = new ServerIdsValidator();
        serverIdsValidator.setServerManager(fake(ServerManager.class, servers));

        applicationIdsValidator = new ApplicationIdsValidator();
        // get throws for any id, not only "a9", so every non-empty application set fails here.
        applicationIdsValidator.setApplicationDAO(fake(ApplicationDAO.class,
                Collections.<String, Object> singletonMap("get", new NotFoundException("a9"))));
    }

    @Test
    public void unknownClusterIdIsRejectedWithItsId() throws Exception {
        try {
            // "c1" is known and "c2" is not; fail() runs only if validate returns normally.
            clusterIdsValidator.validate(ids("c1", "c2"));
            fail();
        } catch (NotValidIdException e) {
            assertEquals("c2", e.getId());
            assertEquals(NotValidIdException.NotValidIdType.CLUSTER_ID, e.getType());
        }
    }

    @Test
    public void missingOrEmptyIdsMeanNoTargets() throws Exception {
        // The cast picks the Set overload, because a bare null would also fit
        // validate(RestRequest).
        assertNull(clusterIdsValidator.validate((Set<String>) null));
        assertNull(clusterIdsValidator.validate(ids()));
        assertNull(applicationIdsValidator.validate(ids()));
    }

    @Test
    public void serverInAClusterCannotBeADeploymentTarget() throws Exception {
        // A standalone server and a group id pass together, and the same set comes back.
        assertEquals(ids("s$1", "g1"), serverIdsValidator.validate(ids("s$1", "g1")));
        try {
            serverIdsValidator.validate(ids("s$2"));
            fail();
        } catch (NotValidIdException e) {
            assertEquals(NotValidIdException.NotValidIdType.SERVER_ID, e.getType());
        }
    }

    @Test(expected = NotValidIdException.class)
    public void unknownApplicationIsRejected() throws Exception {
        applicationIdsValidator.validate(ids("a9"));
    }

    @Test(expected = NotValidRequestForFieldValidator.class)
    public void validatorsOnlyReadDeploymentRequests() throws Exception {
        // An anonymous RestRequest that is not a DeploymentRequest is expected to be refused with
        // NotValidRequestForFieldValidator.
        serverIdsValidator.validate(new RestRequest() { });
    }

    @Test
    public void requestManagerCopiesValidTargetsIntoTheLatestVersion() throws Exception {
        CreateDeploymentRequestManager manager = new CreateDeploymentRequestManager();
        manager.setapplicationIdsValidator(applicationIdsValidator);
        manager.setClusterIdsValidator(clusterIdsValidator);
        manager.setServerIdsValidator(serverIdsValidator);

        DeploymentRequest request = new DeploymentRequest();
        request.setServers(ids("s$1"));
        request.setClusters(ids("c1"));
        Deployment deployment = new Deployment("d1", "deployment");
        // The deployment gets an empty latest version, and fromTo is expected to fill that
        // version.
        deployment.setLatest(new DeploymentVersion());

        manager.fromTo(request, deployment);

        // Each one-element set comes back as a one-element list; the request names no
        // applications, so the test expects an empty list, not null.
        assertEquals(Arrays.asList("s$1"), deployment.getLatest().getServerIds());
        assertEquals(Arrays.asList("c1"), deployment.getLatest().getClusterIds());
        assertEquals(Collections.<ApplicationDescriptor> emptyList(), deployment.getLatest().getApplications());
    }
}
