/*
 * Describes one deployment version as a serializable bean: when it happened, its last action, the
 * application descriptors it carries and its targets. Targets are kept as four parallel lists,
 * with server ids and names and cluster ids and names held separately. getTargetNames merges the
 * two name lists into a fresh list for display.
 */
package org.mule.galaxy.ee.common.dto;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One version of a deployment: its applications and its targets (servers and server groups, clusters).
 */
public class DeploymentVersion implements Serializable, BeanModelTag
{
    private static final long serialVersionUID = 1L;

    private String id;
    private Date date;
    private String lastAction;
    /**
     * Every list starts empty, so the add methods work on a new instance; a setter may later
     * replace a list with any list, null included.
     */
    private List<ApplicationDescriptor> applications = new ArrayList<ApplicationDescriptor>();
    private List<String> serverIds = new ArrayList<String>();
    private List<String> serverNames = new ArrayList<String>();
    private List<String> clusterIds = new ArrayList<String>();
    private List<String> clusterNames = new ArrayList<String>();

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public Date getDate()
    {
        return date;
    }

    public void setDate(Date date)
    {
        this.date = date;
    }

    public String getLastAction()
    {
        return lastAction;
    }

    public void setLastAction(String lastAction)
    {
        this.lastAction = lastAction;
    }

    public List<ApplicationDescriptor> getApplications()
    {
        // Returns the live list, not a copy, so callers that change it change this version.
        return applications;
    }

    public void setApplications(List<ApplicationDescriptor> applications)
    {
        this.applications = applications;
    }

    public void addApplication(ApplicationDescriptor application)
    {
        // Appends to whatever list is currently set; no duplicate check, so adding the same
        // descriptor twice keeps both.
        applications.add(application);
    }

    /**
     * @return ids of the servers and server groups the version is deployed to
     */
    public List<String> getServerIds()
    {
        return serverIds;
    }

    public void setServerIds(List<String> serverIds)
    {
        this.serverIds = serverIds;
    }

    public void addServerId(String serverId)
    {
        // Adds only the id; serverNames is not touched, so callers keep the id and name lists in
        // step themselves.
        serverIds.add(serverId);
    }

    public List<String> getServerNames()
    {
        // No add method exists for names; they are filled only through the setter or the returned
        // live list.
        return serverNames;
    }

    public void setServerNames(List<String> serverNames)
    {
        this.serverNames = serverNames;
    }

    public List<String> getClusterIds()
    {
        return clusterIds;
    }

    public void setClusterIds(List<String> clusterIds)
    {
        this.clusterIds = clusterIds;
    }

    public void addClusterId(String clusterId)
    {
        clusterIds.add(clusterId);
    }

    public List<String> getClusterNames()
    {
        return clusterNames;
    }

    public void setClusterNames(List<String> clusterNames)
    {
        this.clusterNames = clusterNames;
    }

    /**
     * @return the names of all the version's targets: its servers and server groups, then its clusters
     */
    public List<String> getTargetNames()
    {
        // Copies serverNames into a new list, so changes to the result never reach this version;
        // this needs serverNames and clusterNames to be non-null.
        List<String> names = new ArrayList<String>(serverNames);
        // Server names come first, then cluster names: serverNames [a, b] and clusterNames [c]
        // give [a, b, c].
        names.addAll(clusterNames);
        return names;
    }
}
