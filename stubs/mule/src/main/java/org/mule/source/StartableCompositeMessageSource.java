/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mule.api.source.MessageSource;

/**
 * A message source made of several sources.
 */
public class StartableCompositeMessageSource implements MessageSource
{
    private final List<MessageSource> sources = Collections.synchronizedList(new ArrayList<MessageSource>());

    public void addSource(MessageSource source)
    {
        // Unlike Mule's, this sets no listener on it.
        sources.add(source);
    }

    public void removeSource(MessageSource source)
    {
        sources.remove(source);
    }

    protected List<MessageSource> getSources()
    {
        synchronized (sources)
        {
            return new ArrayList<MessageSource>(sources);
        }
    }
}
