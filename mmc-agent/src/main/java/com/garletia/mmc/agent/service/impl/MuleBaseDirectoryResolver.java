/*
 * Resolves the base directory once at construction, trying in order the MULE_BASE variable, the
 * mule.base property, the MULE_HOME variable, the mule.home property, and finally the working
 * directory's absolute path.
 */
package com.garletia.mmc.agent.service.impl;

import com.garletia.common.agent.file.BaseDirectoryResolver;

import java.io.File;

public class MuleBaseDirectoryResolver implements BaseDirectoryResolver
{
    private String base;

    private static final String MULE_BASE = "MULE_BASE";
    private static final String MULE_HOME = "MULE_HOME";

    public MuleBaseDirectoryResolver()
    {
        base = System.getenv(MULE_BASE);
        if (base == null)
        {
            base = System.getProperty("mule.base");
        }
        // A value equal to the literal text "%MULE_BASE%" is treated as unset, as "%MULE_HOME%" is
        // below.
        if (base == null || ("%" + MULE_BASE + "%").equals(base))
        {
            base = System.getenv(MULE_HOME);
        }
        if (base == null)
        {
            base = System.getProperty("mule.home");
        }
        if (base == null || ("%" + MULE_HOME + "%").equals(base))
        {
            base = new File(".").getAbsolutePath();
        }
    }

    public String getBaseDirectory()
    {
        return base;
    }
}
