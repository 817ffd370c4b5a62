/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.management.stats;

/**
 * The statistics of a context; its application statistics add up those of all its flows.
 */
public class AllStatistics
{
    /**
     * In this stub the application totals are a plain counter that adds up only what callers
     * record on it; Mule's own application statistics sum those of all the flows.
     */
    private final FlowConstructStatistics applicationStatistics = new FlowConstructStatistics("application totals");

    public FlowConstructStatistics getApplicationStatistics()
    {
        return applicationStatistics;
    }
}
