/*
 * Declares one operation that cleans up, redeploys and returns an int.
 */
package com.garletia.mmc;

public interface RecoveryManager {
    int cleanAndRedeploy();
}
