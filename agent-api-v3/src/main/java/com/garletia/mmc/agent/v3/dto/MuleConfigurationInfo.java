/*
 * Serializable snapshot of configuration settings: encoding, working directory, a synchronous flag
 * and three timeouts. Values are stored exactly as given, with no defaults beyond Java's, so the
 * strings start null, the timeouts zero and the flag false.
 */
package com.garletia.mmc.agent.v3.dto;

import java.io.Serializable;

public class MuleConfigurationInfo
  implements Serializable
{
  private static final long serialVersionUID = 1L;
  private String encoding;
  /**
   * The unit is not fixed by this class; the value passes through unchanged, so the sender and the
   * reader must agree on it.
   */
  private long shutdownTimeout;
  private boolean synchronous;
  /**
   * Kept separate from transactionTimeout; the two are never compared here.
   */
  private long synchronousEventTimeout;
  private long transactionTimeout;
  private String workingDirectory;

  public String getEncoding()
  {
    return this.encoding;
  }

  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  public long getShutdownTimeout() {
    return this.shutdownTimeout;
  }

  public void setShutdownTimeout(long shutdownTimeout) {
    this.shutdownTimeout = shutdownTimeout;
  }

  public boolean isSynchronous() {
    return this.synchronous;
  }

  public void setSynchronous(boolean synchronous) {
    this.synchronous = synchronous;
  }

  public long getSynchronousEventTimeout() {
    return this.synchronousEventTimeout;
  }

  public void setSynchronousEventTimeout(long synchronousEventTimeout) {
    this.synchronousEventTimeout = synchronousEventTimeout;
  }

  public long getTransactionTimeout() {
    return this.transactionTimeout;
  }

  public void setTransactionTimeout(long transactionTimeout) {
    this.transactionTimeout = transactionTimeout;
  }

  public String getWorkingDirectory() {
    return this.workingDirectory;
  }

  public void setWorkingDirectory(String workingDirectory) {
    this.workingDirectory = workingDirectory;
  }
}
