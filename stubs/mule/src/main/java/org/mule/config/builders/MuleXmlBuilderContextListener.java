/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.config.builders;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.MuleRuntimeException;
import org.mule.api.config.ConfigurationException;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.config.DefaultMuleConfiguration;
import org.mule.context.DefaultMuleContextBuilder;
import org.mule.context.DefaultMuleContextFactory;

/**
 * Starts a Mule context with a web application and stops it with it. The
 * configuration files are named by the context parameter {@value #INIT_PARAMETER_MULE_CONFIG}.
 */
public class MuleXmlBuilderContextListener implements ServletContextListener
{
    public static final String INIT_PARAMETER_MULE_CONFIG = "org.mule.config";
    public static final String MULE_CONTEXT_ATTRIBUTE = "mule.context";

    protected MuleContext muleContext;

    @Override
    public void contextInitialized(ServletContextEvent event)
    {
        ServletContext context = event.getServletContext();
        String config = context.getInitParameter(INIT_PARAMETER_MULE_CONFIG);
        if (config == null)
        {
            config = "mule-config.xml";
        }
        try
        {
            muleContext = createMuleContext(config, context);
            context.setAttribute(MULE_CONTEXT_ATTRIBUTE, muleContext);
            muleContext.start();
        }
        catch (MuleException e)
        {
            throw new MuleRuntimeException(e);
        }
    }

    protected MuleContext createMuleContext(String configResource, ServletContext context)
        throws ConfigurationException, InitialisationException
    {
        DefaultMuleContextBuilder contextBuilder = new DefaultMuleContextBuilder();
        contextBuilder.setMuleConfiguration(new DefaultMuleConfiguration());
        return new DefaultMuleContextFactory().createMuleContext(new WebappMuleXmlConfigurationBuilder(context, configResource),
            contextBuilder);
    }

    @Override
    public void contextDestroyed(ServletContextEvent event)
    {
        destroy();
    }

    public void destroy()
    {
        if (muleContext != null)
        {
            try
            {
                muleContext.stop();
            }
            catch (MuleException e)
            {
                throw new MuleRuntimeException(e);
            }
            finally
            {
                muleContext.dispose();
                muleContext = null;
            }
        }
    }
}
