/*
 * High-availability role of a flow; Flow.isActive treats only PASSIVE as inactive.
 */
package com.garletia.mmc;

public enum HAMode
{
    ACTIVE, PASSIVE
}
