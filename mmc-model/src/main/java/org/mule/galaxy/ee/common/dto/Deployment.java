/*
 * Serializable bean for a deployment: id, name, latest version, full version list, modification
 * time, reconciled flag, status and last action. Equality and hash code depend only on id.
 * isDeployed reads the last action string, and getVersionsWithActions keeps only the versions that
 * recorded an action.
 */
package org.mule.galaxy.ee.common.dto;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Deployment implements Serializable, BeanModelTag {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private DeploymentVersion latest;
    private List<DeploymentVersion> versions;
    private Date lastModified;
    private boolean reconciled;
    private DeploymentStatus status;
    private String lastAction;
    
    public Deployment(String id, String name) {
        super();
        this.id = id;
        this.name = name;
    }

    public Deployment() {
        super();
    }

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

    public DeploymentVersion getLatest() {
        return latest;
    }

    public void setLatest(DeploymentVersion latest) {
        this.latest = latest;
    }

    public List<DeploymentVersion> getVersions() {
        return versions;
    }
    public void setVersions(List<DeploymentVersion> versions) {
        this.versions = versions;
    }
    
    /**
     * Keeps versions whose last action is non-null and non-empty, in list order. Versions must be
     * set first, because a null list throws NullPointerException.
     */
    public List<DeploymentVersion> getVersionsWithActions() {
        List<DeploymentVersion> v = new ArrayList<DeploymentVersion>();
        for (DeploymentVersion dv: versions) {
            if ((dv.getLastAction() != null) && (!dv.getLastAction().equals("")))
                v.add(dv);
        }
        return v;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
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
    
    /**
     * The text comes from DeploymentStatus.toString, so IN_PROGRESS gives "In Progress". A null
     * status throws NullPointerException.
     */
    public String getStatusText() {
        return status.toString();
    }

    public void setStatus(DeploymentStatus status) {
        this.status = status;
    }

    public String getLastAction() {
        return lastAction;
    }

    public void setLastAction(String lastAction) {
        this.lastAction = lastAction;
    }
    
    /**
     * True only for the exact action strings DEPLOY or REDEPLOY. Any other value, including null,
     * gives false.
     */
    public boolean isDeployed() {
        return "DEPLOY".equals(getLastAction()) || "REDEPLOY".equals(getLastAction());
    }

    @Override
    public int hashCode() {
        // Example: a null id gives 79 * 7 = 553; otherwise the result is 553 + id.hashCode().
        int hash = 7;
        hash = 79 * hash + (this.id != null ? this.id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Deployment)) {
            return false;
        }
        // Compares ids only. If the other deployment's id is null this throws
        // NullPointerException; if only this id is null the result is false.
        return ((Deployment)object).id.equals(this.id);
    }
}
