/*
 * Serializable bean describing one application as it runs on a server: its descriptor, application
 * status, destination, a boolean server status, the server name, and the deployment it came from,
 * held both as an id and as a string. Equality and hash code use only id.
 */
package org.mule.galaxy.ee.common.dto;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.garletia.mmc.Application;

import java.io.Serializable;

public class RunningApplication implements Serializable, BeanModelTag {

    private static final long serialVersionUID = 1L;
    
    private String id;
            
    private ApplicationDescriptor applicationDescriptor;
    private Application.Status applicationStatus;
    private ServerTypeDestination destination;
    /**
     * A plain flag; its getter uses a get prefix rather than is.
     */
    private boolean serverStatus;
    private String serverName;
    /**
     * deploymentId and deployment are set independently, and nothing here keeps them in step.
     */
    private String deploymentId;
    private String deployment;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ApplicationDescriptor getApplicationDescriptor() {
        return applicationDescriptor;
    }

    public void setApplicationDescriptor(ApplicationDescriptor applicationDescriptor) {
        this.applicationDescriptor = applicationDescriptor;
    }
    
    public Application.Status getApplicationStatus() {
        return applicationStatus;
    }

    public void setApplicationStatus(Application.Status applicationStatus) {
        this.applicationStatus = applicationStatus;
    }

    public ServerTypeDestination getDestination() {
        return destination;
    }

    public void setDestination(ServerTypeDestination destination) {
        this.destination = destination;
    }
    
    public boolean getServerStatus() {
        return serverStatus;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setServerStatus(boolean serverStatus) {
        this.serverStatus = serverStatus;
    }

    public String getDeploymentId() {
        return deploymentId;
    }

    public void setDeploymentId(String deploymentId) {
        this.deploymentId = deploymentId;
    }

    public String getDeployment() {
        return deployment;
    }

    public void setDeployment(String deployment) {
        this.deployment = deployment;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof RunningApplication)) {
            return false;
        }
        RunningApplication other = (RunningApplication)object;
        // Two instances whose ids are both null are equal, and a null id matches only another null
        // id.
        if (id != null ? !id.equals(other.id) : other.id != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Unlike equals, this throws NullPointerException when id is null, so an id must be set
        // before an instance enters a hash-based collection.
        return id.hashCode();
    }
}
