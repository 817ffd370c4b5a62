/*
 * Groups the AuditMessages captured under one id, in insertion order, together with a
 * last-modified time. A read-write lock guards the list: addMessage takes the write lock, and the
 * lookups take the read lock. Most lookups scan for the first message of a given kind, such as the
 * inbound endpoint or a component's BEFORE or AFTER capture, while one collects every outbound
 * message. getMessages hands out a read-only copy, so callers never see later additions.
 */
package com.garletia.mmc.agent.v3.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AuditMessageHolder
  implements Serializable
{
  private static final long serialVersionUID = 1L;
  private final String id;
  /**
   * Insertion order is kept; the first, last and first-match lookups all depend on it.
   */
  private final List<AuditMessage> messages = new ArrayList();

  /**
   * Not guarded by the lock; the constructors and the setter write it, and addMessage leaves it
   * unchanged.
   */
  private long lastModified;
  /**
   * Guards messages, allowing many concurrent readers or one writer.
   */
  private ReadWriteLock alertsLock = new ReentrantReadWriteLock();

  public AuditMessageHolder(String id, AuditMessage message)
  {
    // Only this constructor rejects a null message; the other passes its list to addAll, which
    // throws NullPointerException on a null list.
    if (message == null) {
      throw new IllegalArgumentException("Message can't be null");
    }
    this.id = id;
    this.messages.add(message);
    // Stamped with the current wall-clock time, whereas the other constructor takes the value from
    // its caller.
    this.lastModified = System.currentTimeMillis();
  }

  public AuditMessageHolder(String id, List<AuditMessage> messages, long lastModified) {
    this.id = id;
    this.messages.addAll(messages);
    this.lastModified = lastModified;
  }

  public String getId() {
    return this.id;
  }

  public AuditMessage getAfterMessage()
  {
    try {
      this.alertsLock.readLock().lock();
      for (AuditMessage message : this.messages) {
        // Only ComponentType messages count, so a plain MessageProcessorType in the AFTER phase is
        // skipped; the earliest match in insertion order wins.
        if (((message.getType() instanceof AuditMessage.ComponentType)) && (((AuditMessage.ComponentType)AuditMessage.ComponentType.class.cast(message.getType())).getPhase() == AuditMessage.Phase.AFTER))
        {
          return message;
        }
      }
      return null;
    }
    finally {
      this.alertsLock.readLock().unlock();
    }
  }

  public AuditMessage getInEndpointMessage()
  {
    try {
      this.alertsLock.readLock().lock();
      for (AuditMessage message : this.messages) {
        // Only the INBOUND constant matches. A message whose type is null makes this call throw
        // NullPointerException.
        if (message.getType().equals(AuditMessage.EndpointType.INBOUND)) {
          return message;
        }
      }
      return null;
    }
    finally {
      this.alertsLock.readLock().unlock();
    }
  }

  public AuditMessage getBeforeMessage()
  {
    try {
      this.alertsLock.readLock().lock();
      for (AuditMessage message : this.messages) {
        if (((message.getType() instanceof AuditMessage.ComponentType)) && (((AuditMessage.ComponentType)AuditMessage.ComponentType.class.cast(message.getType())).getPhase() == AuditMessage.Phase.BEFORE))
        {
          return message;
        }
      }
      return null;
    }
    finally {
      this.alertsLock.readLock().unlock();
    }
  }

  public List<AuditMessage> getOutEndpointMessages()
  {
    try {
      this.alertsLock.readLock().lock();
      // Collects into a fresh list, so the caller owns the result. It holds every OUTBOUND message
      // in order and is empty if there are none.
      List messages = new LinkedList();
      for (AuditMessage message : this.messages) {
        if (message.getType().equals(AuditMessage.EndpointType.OUTBOUND)) {
          messages.add(message);
        }
      }
      return messages;
    }
    finally {
      this.alertsLock.readLock().unlock();
    }
  }

  /**
   * Synchronized on the holder as well as read-locked; on an empty list it returns null rather
   * than throwing.
   */
  public synchronized AuditMessage getFirstMessage()
  {
    try {
      this.alertsLock.readLock().lock();
	  if (this.messages.isEmpty())
      {
	      return null;
      }
      return this.messages.get(0); 
    }
    finally {
      this.alertsLock.readLock().unlock();
    }
  }

  public synchronized AuditMessage getLastMessage()
  {
    try {
      this.alertsLock.readLock().lock();
    if (this.messages.isEmpty())
    {
      return null;
    }
    // size() - 1 is the newest entry, e.g. with 3 messages it is index 2.
    return this.messages.get(this.messages.size() - 1); 
    }
    finally {
      this.alertsLock.readLock().unlock(); }
  }

  public List<AuditMessage> getMessages()
  {
    try
    {
      this.alertsLock.readLock().lock();
      // Copies under the read lock and then wraps the copy read-only, so the caller can neither
      // change the holder nor see later additions.
      return Collections.unmodifiableList(new ArrayList<AuditMessage>(this.messages));
    }
    finally {
      this.alertsLock.readLock().unlock();
    }
    
  }

  public void addMessage(AuditMessage message)
  {
    try {
      this.alertsLock.writeLock().lock();
      // The write lock keeps readers from scanning the list while it changes.
      this.messages.add(message);
    }
    finally {
      this.alertsLock.writeLock().unlock();
    }
    
  }

  public boolean hasAfterMessage()
  {
    // Reuses the AFTER scan, so the same ComponentType-only rule applies.
    if (getAfterMessage() != null) {
      return true;
    }
    return false;
  }

  public long getLastModified()
  {
    return this.lastModified;
  }

  public void setLastModified(long lastModified) {
    this.lastModified = lastModified;
  }
}
