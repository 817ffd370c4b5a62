/*
 * Carries license state from server to client as a GWT-serializable value: whether the license is
 * activated, whether it is a trial, and how many days remain.
 */
package org.mule.galaxy.ee.web.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A data structure representing license information.
 */
@SuppressWarnings("serial")
public class LicenseInfo implements IsSerializable {

    private boolean activated;
    private boolean trial;
    private int daysLeft;


    /**
     * GWT serialization needs this no-argument constructor; it leaves the values at false, false
     * and 0.
     */
    public LicenseInfo(){}

    public LicenseInfo(boolean activated, boolean trial, int daysLeft) {
        super();
        this.activated = activated;
        this.trial = trial;
        this.daysLeft = daysLeft;
    }

    public boolean isActivated() {
        return activated;
    }
    public void setActivated(boolean activated) {
        this.activated = activated;
    }
    public boolean isTrial() {
        return trial;
    }
    public void setTrial(boolean trial) {
        this.trial = trial;
    }
    public int getDaysLeft() {
        return daysLeft;
    }
    public void setDaysLeft(int daysLeft) {
        this.daysLeft = daysLeft;
    }





}
