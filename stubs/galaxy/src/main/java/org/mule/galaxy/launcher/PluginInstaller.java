/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.launcher;

import java.io.IOException;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.mule.galaxy.impl.jcr.JcrUtil;
import org.mule.galaxy.impl.plugin.AbstractPlugin;
import org.mule.galaxy.util.SecurityUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;

/**
 * Installs each plug-in bean as it comes up, or upgrades it from the version recorded in the
 * repository (node /plugins/&lt;class name&gt;, property "version"), then records its version.
 */
public class PluginInstaller implements BeanPostProcessor {

    private SessionFactory sessionFactory;

    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        if (bean instanceof AbstractPlugin) {
            final AbstractPlugin plugin = (AbstractPlugin) bean;
            SecurityUtils.startDoPrivileged();
            try {
                Long installed = (Long) JcrUtil.doInTransaction(sessionFactory, new JcrCallback() {
                    public Object doInJcr(Session session) throws IOException, RepositoryException {
                        Node n = record(session, plugin);
                        return n.hasProperty("version") ? n.getProperty("version").getLong() : null;
                    }
                });
                if (installed == null) {
                    plugin.install();
                } else {
                    plugin.upgrade(installed.intValue());
                }
                JcrUtil.doInTransaction(sessionFactory, new JcrCallback() {
                    public Object doInJcr(Session session) throws IOException, RepositoryException {
                        record(session, plugin).setProperty("version", (long) plugin.getVersion());
                        return null;
                    }
                });
            } catch (Exception e) {
                throw new BeanInitializationException("Could not install the plug-in " + beanName, e);
            } finally {
                SecurityUtils.endDoPrivileged();
            }
        }
        return bean;
    }

    private static Node record(Session session, AbstractPlugin plugin) throws RepositoryException {
        return JcrUtil.getOrCreate(JcrUtil.getOrCreate(session.getRootNode(), "plugins"), plugin.getClass().getName());
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }
}
