/*
 * Carries the fields of a deployment create request and offers checks on which parts the client
 * filled in. Every set check goes through isFilled, which looks only for null, so an empty set
 * still counts as defined. The name check is the only one that also rejects an empty value.
 */
package com.garletia.mmc.rest.dto;

import com.garletia.mmc.rest.RestRequest;

import java.util.Set;

public class DeploymentRequest extends RestRequest {

    private String name;
    private String lastModified;
    private Set<String> servers;
    private Set<String> clusters;
    private Set<String> applications;
    
    /**
     * True when either a server set or a cluster set was supplied, even if that set is empty.
     */
    public boolean hasTargetsDefined() {
        return isFilled(servers) || isFilled(clusters);
    }

    public boolean hasAnyApplicationsDefined() {
        return isFilled(applications);
    }

    /**
     * Gives the same answer as hasAnyApplicationsDefined.
     */
    public boolean hasApplicationsIds() {
        return isFilled(applications);
    }

    public boolean hasNameDefined() {
        return name != null && !name.isEmpty();
    }    

    /**
     * Counts kinds of target, not entries. With both a server set and a cluster set the count is
     * 2, so the result is true. With one set holding many ids the count is 1, so the result is
     * false.
     */
    public boolean moreThanOneTargetIsDefined() {
        int n = (isFilled(servers) ? 1 : 0) + (isFilled(clusters) ? 1 : 0);
        return n > 1;
    }

    public boolean moreThanOneApplicationIsDefined() {
        int n = (isFilled(applications) ? 1 : 0);
        return n > 1;
    }
    
    private boolean isFilled(Set<String> set) {
        return set != null;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastModified() {
        return this.lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public Set<String> getServers() {
        return this.servers;
    }

    public void setServers(Set<String> servers) {
        this.servers = servers;
    }

    public Set<String> getApplications() {
        return this.applications;
    }

    public void setApplications(Set<String> applications) {
        this.applications = applications;
    }

    public void setClusters(Set<String> clusters) {
        this.clusters = clusters;
    }

    public Set<String> getClusters() {
        return clusters;
    }

    public boolean hasClustersIds() {
        return isFilled(clusters);
    }
    
    public boolean hasServersIds() {
        return isFilled(servers);
    }
    
}
