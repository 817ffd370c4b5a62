/*
 * Makes sure the stats store has a persister before the inherited initialization runs. When none
 * was configured it builds a MuleStatsPersister that uses the Mule context, JDK serialization and
 * the file "stats.dat".
 */
package com.garletia.mmc.agent.stats;

import com.garletia.common.agent.stats.model.JdkSerializationPersistenceStrategy;
import com.garletia.common.agent.stats.model.StatsDataStore;

import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;

public class MuleStatsDataStore extends  StatsDataStore implements MuleContextAware {

    protected static final String DEFAULT_STATS_FILE_NAME = "stats.dat";

    private MuleContext muleContext;

    @Override
    public void afterPropertiesSet() throws Exception {

        // A configured persister is kept as it is; the default is built only when none is set.
        if (getPersister() == null) {
            MuleStatsPersister p = new MuleStatsPersister();
            p.setMuleContext(muleContext);
            p.setStrategy(new JdkSerializationPersistenceStrategy());
            p.setFileName(DEFAULT_STATS_FILE_NAME);
            setPersister(p);
        }

        // Runs last, so the base initialization always sees a persister.
        super.afterPropertiesSet();
    }

    @Override
    public void setMuleContext(MuleContext muleContext) {
        this.muleContext = muleContext;
    }
}
