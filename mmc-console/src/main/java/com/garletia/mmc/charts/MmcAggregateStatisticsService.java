/*
 * Builds one chart dataset for a cluster by fetching the same chart from each of its servers in
 * parallel and summing the results point by point. getDataset gets the cluster's servers from the
 * cluster manager, hands one collectData task per server to the executor, and waits on a latch
 * until every task has finished. Each task files its server's series in a shared synchronized map
 * keyed by series key. Once the latch opens, getDataset merges each key's list into a single
 * summed series and adds it to the result.
 */
package com.garletia.mmc.charts;

import com.garletia.common.charts.AggregateStatisticsService;
import com.garletia.common.remoting.RemoteContext;
import com.garletia.mmc.ClusterManager;
import com.garletia.mmc.Server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.XYSeries;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.mule.galaxy.query.QueryException;
import org.mule.galaxy.security.AccessException;
import org.springmodules.jcr.JcrCallback;

public class MmcAggregateStatisticsService extends AggregateStatisticsService {

    private final Log logger = LogFactory.getLog(getClass());
    /**
     * Must be set through setClusterManager before getDataset runs, because getNodes calls it
     * directly.
     */
    private ClusterManager clusterManager;

    @Override
    public DefaultTableXYDataset getDataset(String clusterId, final String providerName, final Map<String, String> properties)
            throws NotFoundException {
        final DefaultTableXYDataset dataset = new DefaultTableXYDataset();

        // Executor threads write to this map concurrently, hence the synchronized wrapper; each
        // key maps to the series that different servers returned under that key.
        final Map<Comparable, List<XYSeries>> allServerSeries = Collections.synchronizedMap(new HashMap<Comparable, List<XYSeries>>());

        List<Server> servers = getNodes(clusterId);
        // getNodes returns null when the lookup fails with a query, access or not-found error, and
        // the caller then gets an empty dataset.
        if (null == servers) {
            return dataset;
        }
        // There is one count per server, and the countdown sits in a finally block, so the latch
        // still opens when collectData throws.
        final CountDownLatch latch = new CountDownLatch(servers.size());
        for (final Server server : servers) {
            getExecutor().execute(new Runnable() {
                public void run() {
                    try {
                        collectData(server, providerName, properties, allServerSeries);
                    } finally {
                        latch.countDown();
                    }
                }
            });
        }

        try {
            // If the waiting thread is interrupted, the merge below runs on whatever the tasks
            // have stored so far.
            latch.await();
        } catch (InterruptedException e) {
        }

        for (Map.Entry<Comparable, List<XYSeries>> seriesInfo : allServerSeries.entrySet()) {
            List<XYSeries> serverSeries = seriesInfo.getValue();
            Comparable key = seriesInfo.getKey();

            // The series is auto-sorted by x and refuses duplicate x values; DefaultTableXYDataset
            // accepts only series that refuse duplicates.
            XYSeries aggregate = new XYSeries(key, true, false);

            int maxLength = 0;
            for (XYSeries s : serverSeries) {
                if (s.getItemCount() > maxLength) {
                    maxLength = s.getItemCount();
                }
            }

            // Shorter series are right-aligned so their latest points line up with the longest one
            for (int i = 0; i < maxLength; i++) {
                double value = 0;
                Number time = 0;
                for (XYSeries s : serverSeries) {
                    // Example: series A has y 1,2,3 at x 10,20,30 and series B has y 5,6 at x
                    // 20,30, so maxLength is 3 and B's offset is 1; the rows come out as 1 at 10,
                    // 7 at 20 and 9 at 30.
                    int offset = maxLength - s.getItemCount();
                    if (i >= offset) {
                        Number n = s.getY(i - offset);
                        // The x value comes from the last contributing series in list order; the
                        // longest series has offset 0 and always contributes, so the initial 0 is
                        // always replaced.
                        time = s.getX(i - offset);
                        // A null y adds nothing, but its series still supplies the x value.
                        if (null != n) value += n.doubleValue();
                    }
                }
                aggregate.add(time.doubleValue(), value);
            }

            dataset.addSeries(aggregate);
        }

        return dataset;
    }

    /**
     * Returns null instead of throwing for query, access and not-found failures; only a
     * RegistryException escapes, wrapped in a RuntimeException.
     */
    private List<Server> getNodes(String targetId) {
        List<Server> result = null;

        try {
            result = clusterManager.getNodes(targetId);
        } catch (QueryException e) {
        } catch (AccessException e) {
        } catch (RegistryException e) {
            throw new RuntimeException(e);
        } catch (NotFoundException e) {
        }

        return result;
    }

    /**
     * Fetches one server's copy of the chart inside a JCR transaction opened from the inherited
     * session factory, and files each returned series under its key in allServerSeries.
     */
    private void collectData(final Server server, final String chart, final Map<String, String> properties,
                             final Map<Comparable, List<XYSeries>> allServerSeries) {
        JcrUtil.doInTransaction(getSessionFactory(), new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                // This comes before the statistics call so that the call runs with this server's
                // id set in RemoteContext.
                RemoteContext.setServerId(server.getId());
                try {
                    DefaultTableXYDataset serverDataset = getStatisticsService().getDataset(chart, properties);
                    for (int i = 0; i < serverDataset.getSeriesCount(); i++) {
                        XYSeries series = serverDataset.getSeries(i);
                        Comparable key = series.getKey();
                        List<XYSeries> serverSeries;
                        // The get-or-create runs under the map's lock, so two threads that meet
                        // the same new key cannot each create a list and have one overwrite the
                        // other's series.
                        synchronized (allServerSeries) {
                            serverSeries = allServerSeries.get(key);
                            if (null == serverSeries) {
                                serverSeries = Collections.synchronizedList(new ArrayList<XYSeries>());
                                allServerSeries.put(key, serverSeries);
                            }
                        }

                        // The add happens outside the map lock; the list itself is synchronized,
                        // so concurrent adds for one key are serialized.
                        serverSeries.add(series);
                    }
                } catch (Exception e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Failed to fetch dataset from <" + server.getId() + ">");
                    }
                }
                return null;
            }
        });
    }

    public ClusterManager getClusterManager() {
        return clusterManager;
    }

    public void setClusterManager(ClusterManager clusterManager) {
        this.clusterManager = clusterManager;
    }

}
