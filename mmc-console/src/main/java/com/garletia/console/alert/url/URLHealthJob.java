/*
 * Runs one URL health check as a Quartz job, for the alert definition whose id is stored in the
 * job's data map. The session factory and alerter are looked up by bean name in the Spring
 * application context given to setApplicationContext, so that setter must run before execute. The
 * check runs inside a JCR transaction while privileged mode is on. Checked exceptions from the
 * alerter are wrapped so they can leave the callback. Any failure is logged and rethrown as a
 * JobExecutionException, and privileged mode is ended in the finally block on every path.
 */
package com.garletia.console.alert.url;

import java.io.IOException;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.util.SecurityUtils;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;

public class URLHealthJob implements Job, ApplicationContextAware {

    private final Log logger = LogFactory.getLog(getClass());
    /**
     * Job data key read in execute; UrlHealthAlerter.onSave writes the definition id under this
     * same key when it schedules the job.
     */
    public static final String ALERT_DEFINITION_ID = "alertDefinitionId";
    /**
     * Both bean names are looked up in the context on every run, so beans with exactly these names
     * must exist or getBean fails and the job fails.
     */
    public static final String SESSION_FACTORY = "sessionFactory";
    public static final String URL_HEALTH_ALERTER = "urlHealthAlerter";
    
    /**
     * Set once by Spring through setApplicationContext; execute fails with a NullPointerException,
     * wrapped as a JobExecutionException, if it was never set.
     */
    private transient ApplicationContext context;

    public void execute(JobExecutionContext ctx) throws JobExecutionException {
        JobDataMap data = ctx.getJobDetail().getJobDataMap();
        try {
            // Started before any lookup so that everything below runs privileged; because it is
            // ended in finally, a failed lookup or check cannot leave privileged mode on.
            SecurityUtils.startDoPrivileged();
            SessionFactory sessionFactory = (SessionFactory)context.getBean(SESSION_FACTORY);
            final UrlHealthAlerter alerter = (UrlHealthAlerter)context.getBean(URL_HEALTH_ALERTER);
            final String alertDefinitionId = (String) data.get(ALERT_DEFINITION_ID);
            JcrUtil.doInTransaction(sessionFactory, new JcrCallback() {
                public Object doInJcr(Session session) throws IOException, RepositoryException {
                    // doInJcr may only throw IOException and RepositoryException, so the alerter's
                    // checked AccessException and NotFoundException are wrapped in
                    // RuntimeException; the outer catch then turns them into a
                    // JobExecutionException.
                    try {
                        alerter.testDefinition(alertDefinitionId);
                    } catch (AccessException e) {
                        throw new RuntimeException(e);
                    } catch (NotFoundException e) {
                        throw new RuntimeException(e);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            logger.warn("Could not execute URL health job.", e);
            // Rethrown after logging so Quartz records this run as failed.
            throw new JobExecutionException(e);
        } finally {
            SecurityUtils.endDoPrivileged();
        }
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }
}
