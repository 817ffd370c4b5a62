/*
 * Holds only the free-trial length constant, given in days.
 */
package org.mule.galaxy.ee.common.dto;

public class License {
    public static final int FREE_TRIAL_DAYS = 30;
}
