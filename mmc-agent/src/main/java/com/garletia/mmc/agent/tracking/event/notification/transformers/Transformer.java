/*
 * Contract for converting one kind of Mule server notification into a tracking Event.
 * Implementations here return null for notifications they skip.
 */
package com.garletia.mmc.agent.tracking.event.notification.transformers;

import com.garletia.mmc.agent.v3.tracking.event.Event;

import org.mule.api.context.notification.ServerNotification;

public abstract interface Transformer<T extends ServerNotification>
{
  @Deprecated
  public abstract Class<T> getApplicableType();
  
  public abstract Event transform(T notification);
}
