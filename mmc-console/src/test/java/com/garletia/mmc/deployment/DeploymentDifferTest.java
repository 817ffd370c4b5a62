/*
 * Checks how DeploymentDiffer compares a current and a next DeploymentVersion. Target ids are
 * expected to split into servers and server groups, clusters are compared on their own, and
 * applications fall into added, updated or removed. The static helpers build descriptors and
 * versions and turn results into name lists, so each test states its inputs inline and compares
 * them with ordered lists.
 */
package com.garletia.mmc.deployment;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.mule.galaxy.ee.common.dto.ApplicationDescriptor;
import org.mule.galaxy.ee.common.dto.DeploymentVersion;

public class DeploymentDifferTest {

    /**
     * Sets only name and version, the two fields the application test relies on.
     */
    private static ApplicationDescriptor app(String name, String version) {
        ApplicationDescriptor app = new ApplicationDescriptor();
        app.setName(name);
        app.setVersion(version);
        return app;
    }

    private static DeploymentVersion version(List<String> targets, List<String> clusters, ApplicationDescriptor... apps) {
        DeploymentVersion version = new DeploymentVersion();
        // The ids go into new ArrayLists, so the version holds resizable lists rather than the
        // fixed-size views that Arrays.asList returns.
        version.setServerIds(new ArrayList<String>(targets));
        version.setClusterIds(new ArrayList<String>(clusters));
        for (ApplicationDescriptor app : apps) {
            version.addApplication(app);
        }
        return version;
    }

    /**
     * Keeps the collection's iteration order; every expected list below has one element, so order
     * does not decide any assertion here.
     */
    private static List<String> names(Collection<ApplicationDescriptor> apps) {
        List<String> names = new ArrayList<String>();
        for (ApplicationDescriptor app : apps) {
            names.add(app.getName());
        }
        return names;
    }

    @Test
    public void targetsSplitIntoServersAndGroupsByTheDollarSign() {
        // Ids with a '$' such as "s$1" are expected as servers and the rest as groups; "group1" is
        // in both versions, so it is neither added nor removed, and the removed-group set is
        // empty.
        DeploymentVersion current = version(Arrays.asList("s$1", "group1"), Arrays.asList("c1"));
        DeploymentVersion next = version(Arrays.asList("s$2", "group2", "group1"), Arrays.asList("c2"));

        DeploymentDiffer differ = new DeploymentDiffer(current, next);

        // The getters return collections; copying them into an ArrayList lets assertEquals compare
        // with a List, since List.equals only matches another List.
        assertEquals(Arrays.asList("s$2"), new ArrayList<String>(differ.getAddedServerIds()));
        assertEquals(Arrays.asList("group2"), new ArrayList<String>(differ.getAddedServerGroupIds()));
        assertEquals(Arrays.asList("s$1"), new ArrayList<String>(differ.getRemovedServerIds()));
        assertEquals(0, differ.getRemovedServerGroupIds().size());
        // Clusters come from the cluster ids, not the '$' rule: "c2" is only in next, so it is
        // added, and "c1" is only in current, so it is removed.
        assertEquals(Arrays.asList("c2"), new ArrayList<String>(differ.getAddedClusterIds()));
        assertEquals(Arrays.asList("c1"), new ArrayList<String>(differ.getRemovedClusterIds()));
    }

    @Test
    public void applicationsAreAddedUpdatedOrRemovedByNameAndVersion() {
        List<String> none = new ArrayList<String>();
        // Trace: "kept" has the same name and version in both, so it is in no result; "bumped"
        // goes from 1 to 2, so it is updated; "dropped" is only in current, so it is removed;
        // "fresh" is only in next, so it is added.
        DeploymentVersion current = version(none, none, app("kept", "1"), app("bumped", "1"), app("dropped", "1"));
        DeploymentVersion next = version(none, none, app("kept", "1"), app("bumped", "2"), app("fresh", "1"));

        DeploymentDiffer differ = new DeploymentDiffer(current, next);

        assertEquals(Arrays.asList("fresh"), names(differ.getAddedApplications()));
        assertEquals(Arrays.asList("bumped"), names(differ.getUpdatedApplications()));
        assertEquals(Arrays.asList("dropped"), names(differ.getRemovedApplications()));
    }
}
