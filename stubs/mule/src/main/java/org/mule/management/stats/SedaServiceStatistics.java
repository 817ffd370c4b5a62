/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.management.stats;

/**
 * Statistics of a service with a queue and a pool of component instances.
 */
public class SedaServiceStatistics extends ServiceStatistics
{
    private volatile int componentPoolSize;
    private volatile int componentPoolAbsoluteMaxSize;

    public SedaServiceStatistics(String name, int componentPoolAbsoluteMaxSize)
    {
        super(name);
        this.componentPoolAbsoluteMaxSize = componentPoolAbsoluteMaxSize;
    }

    public int getComponentPoolSize()
    {
        return componentPoolSize;
    }

    public void setComponentPoolSize(int componentPoolSize)
    {
        this.componentPoolSize = componentPoolSize;
    }

    public int getComponentPoolAbsoluteMaxSize()
    {
        return componentPoolAbsoluteMaxSize;
    }
}
