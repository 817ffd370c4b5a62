/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The string helpers of commons-lang, and splitting with trimming.
 */
public class StringUtils extends org.apache.commons.lang.StringUtils
{
    /**
     * Splits on any of the separator characters, trims the parts and drops the empty ones.
     */
    public static String[] splitAndTrim(String string, String separatorChars)
    {
        if (string == null)
        {
            return null;
        }
        List<String> parts = new ArrayList<String>();
        for (String part : split(string, separatorChars))
        {
            String trimmed = part.trim();
            if (trimmed.length() > 0)
            {
                parts.add(trimmed);
            }
        }
        return parts.toArray(new String[parts.size()]);
    }
}
