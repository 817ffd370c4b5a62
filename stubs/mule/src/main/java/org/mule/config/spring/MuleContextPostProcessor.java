/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.config.spring;

import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Hands the Mule context to the Spring beans that want it.
 */
public class MuleContextPostProcessor implements BeanPostProcessor
{
    private final MuleContext muleContext;

    public MuleContextPostProcessor(MuleContext muleContext)
    {
        this.muleContext = muleContext;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException
    {
        if (bean instanceof MuleContextAware)
        {
            ((MuleContextAware) bean).setMuleContext(muleContext);
        }
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException
    {
        return bean;
    }
}
