/*
 * Carries a new name, application set and server set for changing a deployment, with no checks of
 * its own. Any field left unset stays null, and the sets are held exactly as passed in.
 */
package com.garletia.mmc.rest.dto;

import java.util.Set;

public class UpdateDeploymentReq {

    private String name;
    private Set<String> applications;
    private Set<String> servers;

    public void setApplications(Set<String> applications) {
        this.applications = applications;
    }

    public Set<String> getApplications() {
        return applications;
    }

    public void setServers(Set<String> servers) {
        this.servers = servers;
    }

    public Set<String> getServers() {
        return servers;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
    
}
