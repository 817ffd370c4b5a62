package org.mule.galaxy.ee.common.dto;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

/**
 * A memory pool of a server's JVM (heap or non-heap), with its sizes in bytes.
 */
public class MemoryPool implements Serializable, BeanModelTag
{
    private static final long serialVersionUID = 1L;

    private String name;
    private String type;
    private long init;
    private long used;
    private long committed;
    private long max;

    public MemoryPool()
    {
    }

    /**
     * The sizes stay 0 until set, so a pool built from its name alone reports nothing used.
     */
    public MemoryPool(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return "Heap memory" or "Non-heap memory", as the JVM names the pool's type
     */
    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public long getInit()
    {
        return init;
    }

    public void setInit(long init)
    {
        this.init = init;
    }

    public long getUsed()
    {
        return used;
    }

    public void setUsed(long used)
    {
        this.used = used;
    }

    public long getCommitted()
    {
        return committed;
    }

    public void setCommitted(long committed)
    {
        this.committed = committed;
    }

    /**
     * @return the most the pool may grow to, or -1 when undefined
     */
    public long getMax()
    {
        return max;
    }

    /**
     * -1 marks a pool without a limit, so a share of max means nothing for such a pool.
     */
    public void setMax(long max)
    {
        this.max = max;
    }

    @Override
    public String toString()
    {
        // Shows the name, so a pool appears by name wherever the object is printed.
        return name;
    }
}
