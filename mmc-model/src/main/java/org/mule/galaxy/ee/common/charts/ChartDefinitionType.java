package org.mule.galaxy.ee.common.charts;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

import org.mule.galaxy.ee.common.dto.ChartDefinition;

/**
 * A kind of chart: its id (the type stored in chart definitions), the name a new chart of it gets, the
 * statistic it draws and the unit of that statistic. The statistic id may hold placeholders ({0}, {1}) that
 * the chart's settings fill in (a memory pool, a flow); a null statistic id means the chart draws the statistic
 * named by its own id.
 */
public class ChartDefinitionType implements Serializable, BeanModelTag
{
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String statisticId;
    private ChartDefinition.Unit unit;

    public ChartDefinitionType()
    {
    }

    public ChartDefinitionType(String id, String name, String statisticId, ChartDefinition.Unit unit)
    {
        this.id = id;
        this.name = name;
        this.statisticId = statisticId;
        this.unit = unit;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    /**
     * May hold placeholders: with "memory.pool.{0}" and a pool named "Old Gen", the chart reads
     * "memory.pool.Old Gen". Null means the chart's own id names the statistic.
     */
    public String getStatisticId()
    {
        return statisticId;
    }

    public ChartDefinition.Unit getUnit()
    {
        return unit;
    }

    /**
     * Types are equal by id alone, the key ChartDefinitionTypes registers them under.
     */
    @Override
    public int hashCode()
    {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object)
    {
        if (!(object instanceof ChartDefinitionType))
        {
            return false;
        }
        String otherId = ((ChartDefinitionType) object).id;
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public String toString()
    {
        // The name is what a new chart of this type is called.
        return name;
    }
}
