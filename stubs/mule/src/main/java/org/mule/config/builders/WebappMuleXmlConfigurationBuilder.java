/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.config.builders;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;

import org.mule.api.MuleContext;
import org.mule.api.config.ConfigurationBuilder;
import org.mule.api.config.ConfigurationException;
import org.mule.api.registry.RegistrationException;
import org.mule.config.i18n.MessageFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;

/**
 * Configures a context from the configuration files of a web application: the
 * files (comma separated, looked up in the web application, then on the class
 * path) are Spring bean files; every bean they define is registered in the
 * context's registry under its name.
 */
public class WebappMuleXmlConfigurationBuilder implements ConfigurationBuilder
{
    private final ServletContext servletContext;
    private final String[] configResources;
    private ApplicationContext parentContext;

    public WebappMuleXmlConfigurationBuilder(ServletContext servletContext, String configResources)
    {
        this.servletContext = servletContext;
        this.configResources = configResources == null ? new String[0] : configResources.split(",");
    }

    public void setParentContext(ApplicationContext parentContext)
    {
        this.parentContext = parentContext;
    }

    @Override
    public void configure(MuleContext muleContext) throws ConfigurationException
    {
        // A plain Spring context is used here, so only ordinary bean definitions load and no
        // MuleContextPostProcessor is added, and beans never receive the Mule context. Mule's
        // builder instead uses its own application context, which understands Mule's XML elements
        // and hands the context to MuleContextAware beans.
        GenericApplicationContext springContext = new GenericApplicationContext(parentContext);
        XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(springContext);
        for (String configResource : configResources)
        {
            if (configResource.trim().length() > 0)
            {
                reader.loadBeanDefinitions(toResource(configResource.trim()));
            }
        }
        springContext.refresh();
        try
        {
            for (String name : springContext.getBeanDefinitionNames())
            {
                muleContext.getRegistry().registerObject(name, springContext.getBean(name));
            }
        }
        catch (RegistrationException e)
        {
            throw new ConfigurationException(e);
        }
    }

    protected Resource toResource(String configResource) throws ConfigurationException
    {
        String path = configResource.startsWith("/") ? configResource : "/" + configResource;
        try
        {
            URL url = servletContext == null ? null : servletContext.getResource(path);
            if (url != null)
            {
                return new UrlResource(url);
            }
        }
        catch (MalformedURLException e)
        {
            throw new ConfigurationException(MessageFactory.createStaticMessage("Bad configuration resource " + configResource), e);
        }
        return new ClassPathResource(configResource);
    }
}
