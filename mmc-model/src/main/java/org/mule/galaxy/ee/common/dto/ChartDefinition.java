/*
 * Serializable bean describing one chart: its identifiers, owning portlet and user, target
 * destination, metric, last sampled value, display unit and a string configuration map meant to be
 * keyed by the constants below. Unit turns a Long sample into display text, and clone makes a
 * shallow copy. The static toChartDefinition helpers unwrap GXT BeanModel wrappers back into the
 * beans they hold. The configuration and serverTypeDestination getters create an empty value on
 * first read, so neither getter ever returns null.
 */
package org.mule.galaxy.ee.common.dto;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.util.CommonUIUtil;

public class ChartDefinition implements Serializable, BeanModelTag, Cloneable {
    private static final long serialVersionUID = 1L;

    // Provider
    public final static String PROVIDER_NAME = "provider";
    
    // Memory Pool
    public final static String MEMORY_POOL_NAME = "memory.pool";
    
    // Thread Pool
    public final static String THREAD_POOL_NAME = "thread.pool";
    
    // Applications
    public final static String APPLICATION_NAME = "application.name";
    public final static String FLOW_NAME = "flow.name";

    // OS
    public final static String MAX_MEMORY = "max.memory";
    
    // JMX BEAN
    public final static String JMX_OBJECT_NAME = "jmx.object.name";
    public final static String JMX_ATTRIBUTE = "jmx.attribute";
    public final static String JMX_PERIOD = "jmx.period";
    public final static String JMX_TRACK_DELTA = "jmx.trackDelta";

    // Extra
    public final static String WEBAPP_CONTEXT = "webapp.context";

    // SHOW_ 
    public final static String SHOW_MIN_VALUE = "min.value";
    public final static String SHOW_MAX_VALUE = "max.value";

    public final static String SHOW_MOVING_AVG = "moving.average";
    public final static String MOVING_AVG_CONST = "moving.average.const";
    
    // Average methods
    public final static String DO_NOT_AVERAGE = "average.no";
    /**
     * DO_NOT_AVERAGE and the AVG_ constants are distinct strings naming averaging modes; this
     * class declares them but reads none of them.
     */
    public final static String AVG_BY_SERVER_COUNT = "average.server.count";
    public final static String AVG_BY_CONSTANT = "average.constant";
    public final static String AVG_BY_SERVER_COUNT_MULTIPLY = "average.server.count.multiply";
    
    private String id;
    private String portletId;
    // Display name
    private String name;
    private ServerTypeDestination serverTypeDestination;
    private String metric;
    /**
     * Null until set. If a null value reaches Unit.format, PERCENT, PER_MINUTE and MILLISECONDS
     * render it as text starting with "null", while NOUNIT throws NullPointerException.
     */
    private Long lastData;
    private String type;
    private Map<String, String> configuration;
    private Unit unit;
    private String userId;
    
    /**
     * Every constant overrides format, so the shared body below only runs for a constant that does
     * not override it. Example with 42L: PERCENT gives "42 %", PER_MINUTE gives "42/min",
     * MILLISECONDS gives "42 ms" and NOUNIT gives "42".
     */
    public static enum Unit {
        PERCENT {
            @Override
            public String format(Long data) {
                return data + " %";
            }
        },

        BYTES {
            @Override
            public String format(Long data) {
                // Byte counts are turned into a human-readable size string by CommonUIUtil.
                return CommonUIUtil.byteCountToDisplaySize(data);
            }
        },

        PER_MINUTE {
            @Override
            public String format(Long data) {
                return data + "/min";
            }
        },

        MILLISECONDS {
            @Override
            public String format(Long data) {
                return data + " ms";
            }
        },

        NOUNIT {
            @Override
            public String format(Long data) {
                return data.toString();
            }
        };
        
        public String format(Long data) {
            return data.toString();
        }
    }
    
    
    public ChartDefinition() {
    }
    
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getPortletId() {
        return portletId;
    }
    public void setPortletId(String portletId) {
        this.portletId = portletId;
    }
    public Map<String, String> getConfiguration() {
        // The new map is stored, so entries put into the returned map stay on this object.
        if (configuration == null) {
            configuration = new HashMap<String, String>();
        }
        return configuration;
    }
    public void setConfiguration(Map<String, String> configuration) {
        this.configuration = configuration;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public String getMetric() {
        // Falls back to the id when no metric was set. clone copies the raw field, so a clone
        // falls back the same way.
        if (metric == null) {
            return getId();
        }
        return metric;
    }
    public void setMetric(String metric) {
        this.metric = metric;
    }
    public Long getLastData() {
        return lastData;
    }
    public void setLastData(Long lastData) {
        this.lastData = lastData;
    }

    public ServerTypeDestination getServerTypeDestination() {
        // Created on first read and kept, so later reads return the same instance.
        if (serverTypeDestination == null) {
            serverTypeDestination = new ServerTypeDestination();
        }
        return serverTypeDestination;
    }

    public void setServerTypeDestination(ServerTypeDestination serverTypeDestination) {
        this.serverTypeDestination = serverTypeDestination;
    }

    public Unit getUnit() {
        return unit;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Shallow copy: the configuration map and the destination are shared with the original, so a
     * change to either shows in both. Reading getServerTypeDestination here also creates the
     * destination on the original if it was null. The configuration field is copied raw, so if it
     * was null the clone later creates its own separate map.
     */
    public Object clone() {
        ChartDefinition clone = new ChartDefinition();
        clone.setConfiguration(configuration);
        clone.setId(id);
        clone.setName(name);
        clone.setLastData(lastData);
        clone.setMetric(metric);
        clone.setServerTypeDestination(getServerTypeDestination());
        clone.setPortletId(portletId);
        clone.setType(type);
        clone.setUnit(unit);
        clone.setUserId(userId);
        
        return clone;
    }
    
    /**
     * Unwraps each model in list order. A model whose bean is not a ChartDefinition throws
     * ClassCastException.
     */
    public static List<ChartDefinition> toChartDefinition(List<BeanModel> models) {
        List<ChartDefinition> definitions = new ArrayList<ChartDefinition>();
        for (BeanModel model : models) {
            definitions.add(toChartDefinition(model));
        }
        return definitions;
    }
    
    public static ChartDefinition toChartDefinition(BeanModel model) {
        return (ChartDefinition) model.getBean();
    }
}
