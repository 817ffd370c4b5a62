/*
 * Extends Spring's web context loader so that beans in the webapp context receive the Mule
 * context, deployment service and cluster core extension stored as servlet context attributes.
 * customizeContext reads the three attributes, then registers a bean factory post-processor that
 * adds one bean post-processor for each object once the bean factory is processed. The Mule
 * context is always required. The other two are required only when the Mule configuration reports
 * standalone mode; otherwise they may be passed on as null.
 */
package com.garletia.mmc.agent.web;

import com.garletia.mule.cluster.boot.ClusterCoreExtension;

import javax.servlet.ServletContext;

import org.mule.api.MuleContext;
import org.mule.api.MuleRuntimeException;
import org.mule.config.i18n.MessageFactory;
import org.mule.config.spring.MuleContextPostProcessor;
import org.mule.module.launcher.DeploymentService;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.context.ContextLoaderListener;

public class MuleAwareContextLoader extends ContextLoaderListener {

    protected void customizeContext(ServletContext servletContext, ConfigurableWebApplicationContext applicationContext) {

        // Must already be in the servlet context before this loader runs, or a
        // MuleRuntimeException aborts context creation.
        final MuleContext muleContext = getServletContextAttribute(servletContext, ServletContextConstants.MULE_CONTEXT_KEY, true);
        boolean required = muleContext.getConfiguration().isStandalone();
        final DeploymentService deploymentService = getServletContextAttribute(servletContext, ServletContextConstants.DEPLOYMENT_SERVICE_KEY, required);
        final ClusterCoreExtension clusterCoreExtension = getServletContextAttribute(servletContext, ServletContextConstants.CLUSTER_CORE_EXTENSION_KEY, required);

        applicationContext.addBeanFactoryPostProcessor(new BeanFactoryPostProcessor() {

            @Override
            public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
                beanFactory.addBeanPostProcessor(new MuleContextPostProcessor(muleContext));
                beanFactory.addBeanPostProcessor(new DeploymentServicePostProcessor(deploymentService));
                beanFactory.addBeanPostProcessor(new ClusterCoreExtensionAwarePostProcessor(clusterCoreExtension));
            }
        });
    }

    /**
     * The cast is unchecked, so a value of the wrong type fails with a ClassCastException at the
     * caller's assignment, not here.
     */
    private <T> T getServletContextAttribute(ServletContext servletContext, String attribute, boolean required) {
        Object attributeValue  = servletContext.getAttribute(attribute);
        if (attributeValue == null && required) {
            throw new MuleRuntimeException(MessageFactory.createStaticMessage(
                    String.format("MMC Support module hasn't been properly configured, no accessible '%s' found.", attribute)));

        }
        return (T) attributeValue;
    }



}
