/*
 * Holds one deployment as exchanged in REST payloads: an id, name, href, status, reconciled flag
 * and sets of server, cluster id, cluster name and application identifiers, plus a last-modified
 * value kept as text. Jackson reads and writes the timestamp through the String setter only.
 * Callers holding a Date use the other overload, which formats it with LAST_MODIFIED_PATTERN
 * before storing it. The getters hand back the stored sets themselves, so changes made through
 * them show in this object.
 */
package com.garletia.mmc.rest.dto;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.mule.galaxy.ee.common.dto.DeploymentStatus;

public class Deployment {

    /**
     * Gives day of week, day, month name, year, 24-hour time with a milliseconds field, and zone.
     * Day and month names follow the JVM default locale because no Locale is passed.
     */
    public static final String LAST_MODIFIED_PATTERN = "E, d MMM yyyy HH:mm:ss.SS z";
    
    private String id;
    private String name;
    private Set<String> servers;
    private Set<String> clusterIds;
    private Set<String> clusterNames;
    private Set<String> applications;
    private String lastModified;
    private boolean reconciled;
    private DeploymentStatus status;
    private String href;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set<String> getServers() {
        return servers;
    }

    public void setServers(Set<String> servers) {
        this.servers = servers;
    }

    public Set<String> getApplications() {
        return applications;
    }

    public void setApplications(Set<String> applications) {
        this.applications = applications;
    }

    public String getLastModified() {
        return lastModified;
    }
    
    /**
     * Creates a new formatter on each call because SimpleDateFormat keeps mutable state and cannot
     * be shared between threads.
     */
    private SimpleDateFormat createDateFormat() {
    	return new SimpleDateFormat(LAST_MODIFIED_PATTERN);
    }
    
    @JsonProperty("lastModified")
    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }
    
    /**
     * Hidden from Jackson so that the String overload is the only lastModified setter it binds. A
     * null Date clears the stored text instead of throwing.
     */
    @JsonIgnore
    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified != null ? createDateFormat().format(lastModified) : null;
    }

    public boolean isReconciled() {
		return reconciled;
	}

	public void setReconciled(boolean reconciled) {
		this.reconciled = reconciled;
	}

	public DeploymentStatus getStatus() {
        return status;
    }

    public void setStatus(DeploymentStatus status) {
        this.status = status;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getHref() {
        return href;
    }

    public void setClusterIds(Set<String> clusters) {
        this.clusterIds = clusters;
    }

    public Set<String> getClusterIds() {
        return clusterIds;
    }

    public void setClusterNames(Set<String> clusters) {
        this.clusterNames = clusters;
    }

    public Set<String> getClusterNames() {
        return clusterNames;
    }
}
