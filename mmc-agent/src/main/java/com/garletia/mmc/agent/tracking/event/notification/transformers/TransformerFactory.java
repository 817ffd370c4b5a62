/*
 * Finds a transformer by class among those supplied at construction, or returns null when none
 * matches. The match uses isInstance, so a subclass or implementation qualifies. When several
 * match, the earliest in list order wins.
 */
package com.garletia.mmc.agent.tracking.event.notification.transformers;

import java.util.List;

import org.mule.api.context.notification.ServerNotification;

public class TransformerFactory
{
  private List<Transformer<ServerNotification>> transformers;
  
  public TransformerFactory(List<Transformer<ServerNotification>> transformers)
  {
    this.transformers = transformers;
  }
  
  public <T extends Transformer> T buildTransformerOf(Class<T> transformerClass)
  {
    for (Transformer transformer : this.transformers) {
      if (transformerClass.isInstance(transformer)) {
        return transformerClass.cast(transformer);
      }
    }
    return null;
  }
}
