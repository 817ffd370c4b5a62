/*
 * Carries one result code (success, partial or error) for a cluster action, read and written
 * through a plain getter and setter.
 */
package com.garletia.mmc.cluster;

public class ClusterActionResult {

    public enum ResultCode {SUCCESS, PARTIAL, ERROR}

    private ResultCode resultCode;

    public ResultCode getResultCode() {
        return resultCode;
    }

    public void setResultCode(ResultCode result) {
        this.resultCode = result;
    }
}
