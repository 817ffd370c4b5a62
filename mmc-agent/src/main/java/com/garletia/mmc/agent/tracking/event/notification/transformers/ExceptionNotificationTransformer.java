/*
 * Converts exception notifications into EXCEPTION tracking Events named after the exception's
 * simple class name. The root message id and flow name come from a MessagingException that carries
 * a Mule event, and are null otherwise. The details are a full stack trace when the Mule
 * exception's root Mule exception is a different object. They are its detailed message when it is
 * its own root, and plain toString for any other throwable. No disabled check is applied here.
 */
package com.garletia.mmc.agent.tracking.event.notification.transformers;

import com.garletia.mmc.agent.tracking.event.notification.FlowConstructs;
import com.garletia.mmc.agent.tracking.event.notification.ServerNotifications;
import com.garletia.mmc.agent.v3.tracking.event.DefaultTypes;
import com.garletia.mmc.agent.v3.tracking.event.Event;
import com.garletia.mmc.agent.v3.tracking.event.Type;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.mule.api.MessagingException;
import org.mule.api.MuleException;
import org.mule.config.ExceptionHelper;
import org.mule.context.notification.ExceptionNotification;

public class ExceptionNotificationTransformer
  implements Transformer<ExceptionNotification>
{
  public Class<ExceptionNotification> getApplicableType()
  {
    return ExceptionNotification.class;
  }
  
  public Event transform(ExceptionNotification notification)
  {
    // extractMessageId and extractFlowName repeat the same MessagingException test, so when an
    // event is present both read from it.
    String messageId = extractMessageId(notification);
    Event event = new Event(this, 
      extractName(notification), 
      new Type(DefaultTypes.EXCEPTION.id()), 
      ServerNotifications.extractTimestamp(notification), 
      messageId, 
      extractFlowName(notification));
    
    Throwable exception = notification.getException();
    if ((exception instanceof MuleException))
    {
      MuleException muleException = (MuleException)exception;
      
      MuleException e = ExceptionHelper.getRootMuleException(muleException);
      
      // A root that differs means the exception wraps another Mule exception. The whole printed
      // stack trace, causes included, is kept instead of a single message.
      if (!e.equals(muleException)) {
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        muleException.printStackTrace(printWriter);
        try
        {
          event.setExceptionDetails(result.toString());
        }
        finally
        {
          // The writer is closed even if setting the details throws.
          printWriter.close();
        }
      } else {
        event.setExceptionDetails(muleException.getDetailedMessage());
      }
    }
    else
    {
      // Throwables that are not Mule exceptions get only toString, the class name and message,
      // with no stack trace.
      event.setExceptionDetails(exception.toString());
    }
    return event;
  }
  
  protected final String extractMessageId(ExceptionNotification notification)
  {
    Throwable exception = notification.getException();
    if ((exception instanceof MessagingException))
    {
      MessagingException messagingException = (MessagingException)exception;
      if (messagingException.getEvent() != null) {
        return messagingException.getEvent().getMessage().getMessageRootId();
      }
    }
    return null;
  }
  
  protected final String extractFlowName(ExceptionNotification notification)
  {
    Throwable exception = notification.getException();
    if ((exception instanceof MessagingException))
    {
      MessagingException messagingException = (MessagingException)exception;
      if (messagingException.getEvent() != null) {
        return FlowConstructs.extractFlowName(messagingException.getEvent().getFlowConstruct());
      }
    }
    return null;
  }
  
  protected final String extractName(ExceptionNotification notification)
  {
    // getException() is dereferenced directly, as it is in transform, so the notification must
    // carry an exception.
    return notification.getException().getClass().getSimpleName();
  }
}
