/*
 * Maps an alert type id to a new form renderer for that alert type. createRenderer compares the id
 * with known type ids in turn. It takes the custom expression, thread pool and exception types
 * from this module's AlertDefinitionTypes and the rest from the console's own
 * AlertDefinitionTypes. Those three renderers get the application service from MmcModule, and the
 * statistics renderer gets its statistics service. getTypes and getType answer only from this
 * module's AlertDefinitionTypes.
 */
package com.garletia.mmc.client.alert.renderer;

import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertDefinitionType;
import com.garletia.console.client.alert.AlertMenuPanel;
import com.garletia.console.client.alert.AlertModule;
import com.garletia.console.client.alert.AlertTypeRendererFactory;
import com.garletia.console.client.alert.renderer.AbstractAlertTypeRenderer;
import com.garletia.console.client.alert.renderer.JMXAttributeAlertTypeRenderer;
import com.garletia.console.client.alert.renderer.LogAlertTypeRenderer;
import com.garletia.console.client.alert.renderer.LowMemoryAlertTypeRenderer;
import com.garletia.console.client.alert.renderer.ServerDownAlertTypeRenderer;
import com.garletia.console.client.alert.renderer.ServerUpAlertTypeRenderer;
import com.garletia.console.client.alert.renderer.StatisticsAlertTypeRenderer;
import com.garletia.console.client.alert.renderer.UrlHealthAlertTypeRenderer;
import com.garletia.mmc.AlertDefinitionTypes;
import com.garletia.mmc.client.MmcModule;

import java.util.Collection;

public class MmcAlertTypeRendererFactory implements AlertTypeRendererFactory
{

    /**
     * Both are fixed at construction and passed on to the renderers that need them; each
     * createRenderer call builds a new renderer instance.
     */
    private AlertModule alertModule;
    private MmcModule mmcModule;

    public MmcAlertTypeRendererFactory(AlertModule alertModule, MmcModule mmcModule)
    {
        this.alertModule = alertModule;
        this.mmcModule = mmcModule;
    }

    /**
     * type must not be null, because the first comparison calls equals on it. Branches are checked
     * in order and the first id match wins. For example, the EXCEPTION id skips eight comparisons
     * and yields an ExceptionAlertTypeRenderer with the application service.
     */
    @Override
    public AbstractAlertTypeRenderer createRenderer(String type, AlertDefinition alert, AlertMenuPanel menuPanel)
    {
        if (type.equals(AlertDefinitionTypes.CUSTOM_EXPRESSION.getId()))
        {
            return new CustomExpressionAlertTypeRenderer(mmcModule.getApplicationService(), alert, alertModule,
                menuPanel);
        }
        else if (type.equals(com.garletia.console.client.alert.renderer.AlertDefinitionTypes.LOW_MEMORY.getId()))
        {
            return new LowMemoryAlertTypeRenderer(alert, alertModule, menuPanel);
        }
        else if (type.equals(com.garletia.console.client.alert.renderer.AlertDefinitionTypes.LOG.getId()))
        {
            return new LogAlertTypeRenderer(alert, alertModule, menuPanel);
        }
        else if (type.equals(com.garletia.console.client.alert.renderer.AlertDefinitionTypes.JMX_ATTRIBUTE.getId()))
        {
            return new JMXAttributeAlertTypeRenderer(alert, alertModule, menuPanel);
        }
        else if (type.equals(AlertDefinitionTypes.THREAD_POOL.getId()))
        {
            // The thread pool renderer is the only one that also receives the whole MmcModule,
            // besides the application service.
            return new ThreadPoolAlertTypeRenderer(mmcModule.getApplicationService(), alert, alertModule, menuPanel,
                mmcModule);
        }
        else if (type.equals(com.garletia.console.client.alert.renderer.AlertDefinitionTypes.SERVER_DOWN.getId()))
        {
            return new ServerDownAlertTypeRenderer(alert, alertModule, menuPanel);
        }
        else if (type.equals(com.garletia.console.client.alert.renderer.AlertDefinitionTypes.SERVER_UP.getId()))
        {
            return new ServerUpAlertTypeRenderer(alert, alertModule, menuPanel);
        }
        else if (type.equals(AlertDefinitionTypes.EXCEPTION.getId()))
        {
            return new ExceptionAlertTypeRenderer(mmcModule.getApplicationService(), alert, alertModule, menuPanel);
        }
        else if (type.equals(com.garletia.console.client.alert.renderer.AlertDefinitionTypes.URL_HEALTH.getId()))
        {
            return new UrlHealthAlertTypeRenderer(alert, alertModule, menuPanel);
        }
        else if (type.equals(com.garletia.console.client.alert.renderer.AlertDefinitionTypes.STATS.getId()))
        {
            return new StatisticsAlertTypeRenderer(alert, alertModule, menuPanel, mmcModule.getStatisticsService());
        }
        else
        {
            // An id that matches no branch throws rather than returning null, and the message
            // includes the id.
            throw new IllegalArgumentException("No renderer for <" + type + ">");
        }
    }

    @Override
    public Collection<AlertDefinitionType> getTypes()
    {
        // Delegates to this module's AlertDefinitionTypes, not the console set that several
        // createRenderer branches compare against.
        return AlertDefinitionTypes.getTypes();
    }

    @Override
    public AlertDefinitionType getType(String typeId)
    {
        return AlertDefinitionTypes.getType(typeId);
    }

}
