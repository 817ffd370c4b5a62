/*
 * Builds one chart series for a server group by fetching a statistic from each group member in
 * parallel and combining the results, and computes a group-wide latest value the same way.
 * getDataset and getRecentValue first resolve the chart definition through chartService and the
 * member servers through serverManager. Each then hands one task per server to the executor and
 * waits on a CountDownLatch until every task has finished. Each task opens its own JCR transaction
 * and sets the target server on RemoteContext before calling statisticsService. Per-server results
 * are gathered in a synchronized list, summed, and divided by the denominator that the chart
 * configuration selects.
 */
package com.garletia.common.charts;

import com.garletia.common.agent.stats.StatisticsService;
import com.garletia.common.remoting.RemoteContext;
import com.garletia.mmc.Server;
import com.garletia.mmc.ServerManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.XYSeries;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.ee.common.dto.ChartDefinition;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.mule.galaxy.query.QueryException;
import org.mule.galaxy.security.AccessException;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;

public class AggregateStatisticsService
{
    private final Log logger = LogFactory.getLog(getClass());
    /**
     * Called once per server, after RemoteContext names that server; results are merged here.
     */
    private StatisticsService statisticsService;
    private ServerManager serverManager;
    private ChartService chartService;
    /**
     * Runs the per-server fetch tasks, so the fetches for different servers overlap in time.
     */
    private Executor executor;
    private SessionFactory sessionFactory;


    /**
     * chartId selects the definition, which supplies the group and the averaging settings;
     * providerName is the statistic requested from each server. Throws NotFoundException when
     * chartService has no such chart.
     */
    public DefaultTableXYDataset getDataset(final String chartId, final String providerName, final Map<String, String> properties)
            throws NotFoundException
    {
        final ChartDefinition chartDefinition = chartService.get(chartId);

        final DefaultTableXYDataset dataset = new DefaultTableXYDataset();
        // Auto-sorted with duplicate X values disallowed, which DefaultTableXYDataset requires of
        // the series added to it.
        final XYSeries aggregate = new XYSeries("Aggregate", true, false);
        // Synchronized because executor threads add to it concurrently.
        final List<XYSeries> serverSeries = Collections.synchronizedList(new ArrayList<XYSeries>());

        List<Server> servers = getServers(chartDefinition);

        // Null means the destination is not a group or the group lookup failed, so the caller gets
        // a dataset with no series at all.
        if (null == servers)
        {
            return dataset;
        }

        // One count per server; counting down in finally lets await return even when collectData
        // throws.
        final CountDownLatch latch = new CountDownLatch(servers.size());

        for (final Server server : servers)
        {
            executor.execute(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        collectData(server, providerName, properties, serverSeries);
                    }
                    finally
                    {
                        latch.countDown();
                    }
                }
            });

        }

        try
        {
            // If this wait is interrupted, the loop below runs on whatever series have been added
            // by then.
            latch.await();
        }
        catch (InterruptedException e)
        {
        }


        // The longest series fixes the length of the aggregate.
        int maxLength = 0;
        for (XYSeries s : serverSeries)
        {
            if (s.getItemCount() > maxLength)
            {
                maxLength = s.getItemCount();
            }
        }

        double denominator = getDenominator(chartDefinition, servers.size());

        // Series are aligned at their ends, so newer points line up. Example: with maxLength 5, a
        // 3-item series has offset 2 and adds its items 0, 1 and 2 at i = 2, 3 and 4.
        for (int i = 0; i < maxLength; ++i)
        {
            double value = 0;
            for (XYSeries s : serverSeries)
            {
                int offset = maxLength - s.getItemCount();
                if (i >= offset)
                {
                    value += s.getY(i - offset).doubleValue();
                }
            }
            // MIN_VALUE marks a chart with no averaging, so the plain sum is kept. Example: values
            // 10, 20 and 30 from 3 servers with average.server.count "true" give 60 / 3 = 20.
            if (denominator != Double.MIN_VALUE)
            {
                value = value / denominator;
            }
            // X is the position index, not the X value of any server series.
            aggregate.add(i, value);
        }

        dataset.addSeries(aggregate);
        return dataset;
    }

    /**
     * Get the servers for this chart
     */
    protected List<Server> getServers(ChartDefinition chartDefinition)
    {
        // Stays null unless the destination is a group and the lookup succeeds.
        List<Server> result = null;

        final String targetId = chartDefinition.getServerTypeDestination().getId();

        if (chartDefinition.getServerTypeDestination().isGroup())
        {
            try
            {
                result = serverManager.getServersForGroup(targetId, 0, -1, null).getData();
            }
            catch (QueryException e)
            {
                return null;
            }
            catch (AccessException e)
            {
                return null;
            }
            catch (RegistryException e)
            {
                // Only RegistryException escapes, unchecked; the other failures yield null and
                // therefore an empty dataset.
                throw new RuntimeException(e);
            }
            catch (NotFoundException e)
            {
                return null;
            }
        }
        return result;
    }

    /**
     * Get the denominator for an average function (if applicable)
     * This can be
     * <ol>
     *     <li>a static number</li>
     *     <li>the number of servers in this group</li>
     *     <li>the number of servers in this group times a constant</li>
     * </ol>
     *
     * In any other case, it will return Double.MIN_VALUE (since such charts are not average functions)
     */
    private double getDenominator(ChartDefinition chartDefinition, long serverCount)
    {
        // Keys are checked in a fixed order and each match overwrites the previous one:
        // average.constant, then average.server.count, then average.server.count.multiply.
        // Example: constant "4" with multiply "2" and 3 servers gives 6. A non-numeric value makes
        // Double.valueOf throw NumberFormatException. serverCount is the full group size,
        // including servers whose fetch failed.
        double denominator = Double.MIN_VALUE;
        String constantStr = (String) chartDefinition.getConfiguration().get("average.constant");
        if (constantStr != null)
        {
            denominator = Double.valueOf(constantStr);
        }
        if ("true".equals(chartDefinition.getConfiguration().get("average.server.count")))
        {
            denominator = serverCount;
        }
        constantStr = (String) chartDefinition.getConfiguration().get("average.server.count.multiply");
        if (constantStr != null)
        {
            denominator = Double.valueOf(constantStr) * serverCount;
        }
        return denominator;
    }


    /**
     * Runs on an executor thread inside its own JCR transaction. Only the first series of a
     * server's dataset is kept. A failure is logged at debug level only, and the server then
     * contributes no points.
     */
    private void collectData(final Server server,
                             final String chart,
                             final Map<String, String> properties,
                             final List<XYSeries> serverSeries)
    { JcrUtil.doInTransaction(sessionFactory, new JcrCallback() {
        @SuppressWarnings("synthetic-access")
        public Object doInJcr(Session session) throws IOException, RepositoryException {
            RemoteContext.setServerId(server.getId());
            try
            {
                DefaultTableXYDataset serverDataset = statisticsService.getDataset(chart, properties);
                if (serverDataset.getSeriesCount() > 0)
                {
                    serverSeries.add(serverDataset.getSeries(0));
                }
            }
            catch (Exception e)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Failed to fetch dataset from <" + server.getId() + ">");
                }
                //ignore for now
            }
            return null;
        }
    });
    }

    /**
     * Same pattern as collectData, but for one latest value. The value is added only when the
     * returned map is not empty.
     */
    private void addLastValue(final Server server,
                              final String chart,
                              final List<Long> stats)
    { JcrUtil.doInTransaction(sessionFactory, new JcrCallback() {
        @SuppressWarnings("synthetic-access")
        public Object doInJcr(Session session) throws IOException, RepositoryException {
            RemoteContext.setServerId(server.getId());
            try
            {
                Map<String,Long> values = statisticsService.getRecentValues(Arrays.asList(chart));
                if (values.size() > 0)
                {
                    stats.add(values.get(chart));
                }
            }
            catch (Exception e)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Failed to fetch dataset from <" + server.getId() + ">");
                }
                //ignore for now
            }
            return null;
        }
    });
    }

    /**
     * Calls getRecentValue for each id in turn, and each call runs its own parallel fan-out. A
     * duplicate id is computed again and keeps one map entry. The first NotFoundException aborts
     * the whole call.
     */
    public Map<String, Long> getRecentValues(List<String> chartIds) throws NotFoundException
    {
        Map<String, Long> stats = new HashMap<String, Long>();
        for (String id : chartIds)
        {
            stats.put(id, getRecentValue(id));
        }
        return stats;
    }

    /**
     * Returns -1 when the server lookup fails with a query, access or not-found error. The result
     * is truncated to a long: a total of 7 with a denominator of 2 gives 3.5, which becomes 3.
     */
    public long getRecentValue(final String chartId) throws NotFoundException
    {
        final ChartDefinition chartDefinition = chartService.get(chartId);

        List<Server> servers;

        // Left null when the destination is not a group, and passed to getServersForGroup as it
        // is.
        String serverGroupId = null;
        if (chartDefinition.getServerTypeDestination().isGroup())
        {
            serverGroupId = chartDefinition.getServerTypeDestination().getId();
        }

        try
        {
            servers = serverManager.getServersForGroup(serverGroupId, 0, -1, null).getData();
        }
        catch (QueryException e)
        {
            return -1;
        }
        catch (AccessException e)
        {
            return -1;
        }
        catch (RegistryException e)
        {
            throw new RuntimeException(e);
        }
        catch (NotFoundException e)
        {
            return -1;
        }

        final List<Long> stats = Collections.synchronizedList(new ArrayList<Long>());

        final CountDownLatch latch = new CountDownLatch(servers.size());

        for (final Server server : servers)
        {
            // Only servers reported up get a task; the others count the latch down at once, so the
            // latch can still reach zero.
            if (serverManager.isServerUp(server.getId()))
            {
                executor.execute(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            // The statistic name comes from the definition's metric, whereas
                            // getDataset takes it from the caller.
                            addLastValue(server, chartDefinition.getMetric(), stats);
                        }
                        finally
                        {
                            latch.countDown();
                        }
                    }
                });
            }
            else
            {
                // nothing to wait for on a server that is down
                latch.countDown();
            }
        }

        try
        {
            latch.await();
        }
        catch (InterruptedException e)
        {
        }

        double total = 0.0;
        for (Long value : stats)
        {
            total += value;
        }

        // Uses the total server count, including servers that were down. Example: 3 servers, one
        // down, values 10 and 20, with average.server.count set: 30 / 3 = 10.
        double denominator = getDenominator(chartDefinition, servers.size());
        if (denominator != Double.MIN_VALUE)
        {
            total = total / denominator;
        }

        return (long) total;
    }

    public void setStatisticsService(StatisticsService statisticsService)
    {
        this.statisticsService = statisticsService;
    }

    public void setServerManager(ServerManager serverManager)
    {
        this.serverManager = serverManager;
    }

    public void setChartService(ChartService chartService)
    {
        this.chartService = chartService;
    }

    public void setExecutor(Executor executor)
    {
        this.executor = executor;
    }

    public void setSessionFactory(SessionFactory sessionFactory)
    {
        this.sessionFactory = sessionFactory;
    }

    public Executor getExecutor()
    {
        return executor;
    }

    public ChartService getChartService()
    {
        return chartService;
    }

    public SessionFactory getSessionFactory()
    {
        return sessionFactory;
    }

    public StatisticsService getStatisticsService()
    {
        return statisticsService;
    }
}
