/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package com.garletia.mule.cluster.boot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.mule.MuleCoreExtension;
import org.mule.module.reboot.MuleContainerBootstrapUtils;

import com.garletia.mule.cluster.ClusteringTicket;

/**
 * The clustering part of the runtime. It keeps the node's clustering ticket in
 * a file; clustering itself needs a licence this stand-in never has.
 */
public class ClusterCoreExtension implements MuleCoreExtension
{
    private final File ticketFile;

    public ClusterCoreExtension()
    {
        this(new File(new File(MuleContainerBootstrapUtils.getMuleHome(), ".mule"), "clustering.ticket"));
    }

    public ClusterCoreExtension(File ticketFile)
    {
        this.ticketFile = ticketFile;
    }

    @Override
    public String getName()
    {
        return "Clustering Core Extension";
    }

    /**
     * Clustering is never licensed here.
     */
    public boolean isClusteringLicensed()
    {
        return false;
    }

    public synchronized void putClusteringTicket(ClusteringTicket ticket) throws IOException
    {
        File dir = ticketFile.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs())
        {
            throw new IOException("Cannot create " + dir);
        }
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(ticketFile));
        try
        {
            out.writeObject(ticket);
        }
        finally
        {
            out.close();
        }
    }

    /**
     * The node's ticket, or null when it has none.
     */
    public synchronized ClusteringTicket getClusteringTicket() throws IOException
    {
        if (!ticketFile.isFile())
        {
            return null;
        }
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(ticketFile));
        try
        {
            return (ClusteringTicket) in.readObject();
        }
        catch (ClassNotFoundException e)
        {
            throw new IOException("Unreadable clustering ticket " + ticketFile, e);
        }
        finally
        {
            in.close();
        }
    }

    public synchronized void removeClusteringTicket() throws IOException
    {
        if (ticketFile.exists() && !ticketFile.delete())
        {
            throw new IOException("Cannot delete " + ticketFile);
        }
    }

    @Override
    public void initialise()
    {
    }

    @Override
    public void start()
    {
    }

    @Override
    public void stop()
    {
    }

    @Override
    public void dispose()
    {
    }
}
