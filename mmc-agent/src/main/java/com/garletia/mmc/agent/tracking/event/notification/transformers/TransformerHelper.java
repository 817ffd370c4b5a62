/*
 * Fills an Event's exception type, stack trace and message from any Throwable. The stack trace is
 * printed into an in-memory writer. The fully qualified class name becomes the type, for example
 * java.lang.IllegalStateException.
 */
package com.garletia.mmc.agent.tracking.event.notification.transformers;

import com.garletia.mmc.agent.v3.tracking.event.Event;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class TransformerHelper
{
  public static void setExceptionProperties(Event event, Throwable muleException)
  {
    Writer result = new StringWriter();
    PrintWriter printWriter = new PrintWriter(result);
    muleException.printStackTrace(printWriter);
    try
    {
      event.setExceptionType(muleException.getClass().getName());
      event.setExceptionStackTrace(result.toString());
      event.setExceptionDetails(muleException.getMessage());
    }
    finally
    {
      printWriter.close();
    }
  }
}
