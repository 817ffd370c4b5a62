/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.util;

import java.io.File;

public final class FileUtils
{
    private FileUtils()
    {
    }

    public static File newFile(String parent, String child)
    {
        return new File(parent, child);
    }
}
