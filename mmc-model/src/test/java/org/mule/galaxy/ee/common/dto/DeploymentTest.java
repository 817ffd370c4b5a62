package org.mule.galaxy.ee.common.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class DeploymentTest
{
    @Test
    public void deployedAfterDeployOrRedeploy()
    {
        Deployment deployment = new Deployment("d1", "deployment");
        deployment.setLastAction("REDEPLOY");
        assertTrue(deployment.isDeployed());
        deployment.setLastAction("UNDEPLOY");
        assertFalse(deployment.isDeployed());
    }

    @Test
    public void versionsWithoutActionAreLeftOut()
    {
        DeploymentVersion acted = new DeploymentVersion();
        acted.setLastAction("DEPLOY");
        DeploymentVersion blank = new DeploymentVersion();
        blank.setLastAction("");
        Deployment deployment = new Deployment("d1", "deployment");
        deployment.setVersions(Arrays.asList(acted, blank, new DeploymentVersion()));
        assertEquals(Arrays.asList(acted), deployment.getVersionsWithActions());
    }
}
