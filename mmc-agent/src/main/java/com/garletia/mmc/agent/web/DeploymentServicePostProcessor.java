package com.garletia.mmc.agent.web;

import org.mule.module.launcher.DeploymentService;
import org.mule.module.launcher.DeploymentServiceAware;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * In Standalone mode, there is at least one {@link DeploymentService instance}.
 * This post processor enables sharing it with webapps.
 */
public class DeploymentServicePostProcessor implements BeanPostProcessor
{

    private final DeploymentService deploymentService;

    public DeploymentServicePostProcessor(DeploymentService deploymentService)
    {
        this.deploymentService = deploymentService;
    }

    /**
     * Runs before the bean's init callbacks. With a null service the bean is left untouched, so
     * DeploymentServiceAware beans must cope with never receiving one.
     */
    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException
    {
        if (bean instanceof DeploymentServiceAware){
            // Set deployment service if it is available
            if (deploymentService != null) {
                ((DeploymentServiceAware) bean).setDeploymentService(deploymentService);
            }
        }
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException
    {
        return bean;
    }
}
