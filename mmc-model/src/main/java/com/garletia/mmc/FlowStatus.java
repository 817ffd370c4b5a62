/*
 * Lists the states a flow can be in; toString returns a display label, so PAUSED prints as Paused.
 */
package com.garletia.mmc;

public enum FlowStatus
{
    RUNNING("Running"),
    STOPPING("Stopping"),
    PAUSED("Paused"),
    STOPPED("Stopped");

    private final String message;

    private FlowStatus(String message)
    {
        this.message = message;
    }

    @Override
    public String toString()
    {
        return message;
    }
}
