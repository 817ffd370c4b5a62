/*
 * Deployment states, each carrying a display label that toString returns in place of the constant
 * name.
 */
package org.mule.galaxy.ee.common.dto;

public enum DeploymentStatus {
    DEPLOYED("Deployed"),
    UNDEPLOYED("Undeployed"),
    IN_PROGRESS("In Progress"),
    SUCCESSFUL("Successful"),
    FAILED("Failed"),
    DELETING("Deleting...");
    private String msg;
    
    DeploymentStatus(String msg) {
        this.msg = msg;
    }
    public String toString() {
        return msg;
    }
}
