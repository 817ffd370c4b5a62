/*
 * Spring calls postProcessBeforeInitialization for each bean before its init callbacks. Beans that
 * implement ClusterCoreExtensionAware receive the extension given to the constructor; every bean,
 * aware or not, is returned unchanged.
 */
package com.garletia.mmc.agent.web;

import com.garletia.mule.cluster.boot.ClusterCoreExtension;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Hands the clustering extension (when the runtime has one) to the beans that want it.
 */
public class ClusterCoreExtensionAwarePostProcessor implements BeanPostProcessor {

    private final ClusterCoreExtension clusterCoreExtension;

    public ClusterCoreExtensionAwarePostProcessor(ClusterCoreExtension clusterCoreExtension) {
        this.clusterCoreExtension = clusterCoreExtension;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // When the extension is null, the setter is never called, so aware beans keep whatever
        // value they already had.
        if (bean instanceof ClusterCoreExtensionAware && clusterCoreExtension != null) {
            ((ClusterCoreExtensionAware) bean).setClusterCoreExtension(clusterCoreExtension);
        }
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }
}
