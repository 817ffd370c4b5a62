/*
 * Declares thread operations: listing, killing, class loader URL lookup, an enabled check and a
 * depth-limited stack fetch; every method declares throws Exception.
 */
package com.garletia.common.agent.thread;

import java.net.URL;
import java.util.List;

public interface ThreadsService {

  List<SunThread> getThreads() throws Exception;

  void killThread(String string) throws Exception;

  List<URL> getClassLoaderURLs(String threadName) throws Exception;

  List<ThreadModel> getThreadsWithClassloaders() throws Exception;

  boolean isThreadingEnabled() throws Exception;

  ThreadStackResult getThreadStack(long threadId, String threadName, int depth) throws Exception;

}
