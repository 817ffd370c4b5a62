/*
 * Reports on the JVM's threads through the platform ThreadMXBean and the live Thread objects.
 * getThreads takes a snapshot of every thread with its top frame and marks those caught in a
 * deadlock; getThreadStack returns one thread's stack, full or limited. The other methods find
 * threads by name through Thread.getAllStackTraces, to interrupt one, to walk its context class
 * loader chain, or to list each thread's loader.
 */
package com.garletia.common.agent.thread;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The threads of this JVM: their state, locks, stacks and class loaders.
 */
public class ThreadsServiceImpl implements ThreadsService {

    private final ThreadMXBean threads = ManagementFactory.getThreadMXBean();

    @Override
    public List<SunThread> getThreads() throws Exception {
        Set<Long> deadlocked = new HashSet<Long>();
        // Null when no thread is deadlocked, hence the check.
        long[] ids = threads.findDeadlockedThreads();
        if (ids != null) {
            for (long id : ids) {
                deadlocked.add(id);
            }
        }
        List<SunThread> result = new ArrayList<SunThread>();
        // Depth 1 fetches only the top frame, which becomes the execution point; a null entry is a
        // thread that ended after its id was read.
        for (ThreadInfo info : threads.getThreadInfo(threads.getAllThreadIds(), 1)) {
            if (info == null) {
                continue;
            }
            SunThread thread = new SunThread();
            thread.setId(info.getThreadId());
            thread.setName(info.getThreadName());
            thread.setState(info.getThreadState().toString());
            thread.setBlockedCount(info.getBlockedCount());
            thread.setWaitedCount(info.getWaitedCount());
            thread.setDeadlocked(deadlocked.contains(info.getThreadId()));
            thread.setInNative(info.isInNative());
            thread.setSuspended(info.isSuspended());
            // The lock name and owner are null when the thread is not waiting on a lock.
            thread.setLockName(info.getLockName());
            thread.setLockOwnerName(info.getLockOwnerName());
            // A thread can have an empty stack, and then it has no execution point.
            if (info.getStackTrace().length > 0) {
                thread.setExecutionPoint(toElement(info.getStackTrace()[0]));
            }
            result.add(thread);
        }
        return result;
    }

    /**
     * Interrupts the live thread of that name.
     */
    @Override
    public void killThread(String name) throws Exception {
        Thread thread = findThread(name);
        if (thread == null) {
            throw new IllegalArgumentException(String.format("No thread named \"%s\"", name));
        }
        // Interrupt only sets the flag and wakes blocking calls; the thread ends only if its own
        // code reacts.
        thread.interrupt();
    }

    @Override
    public List<URL> getClassLoaderURLs(String threadName) throws Exception {
        Thread thread = findThread(threadName);
        List<URL> urls = new ArrayList<URL>();
        // Walks from the context loader through each parent, so child URLs come first; an unknown
        // thread or a null loader gives an empty list.
        for (ClassLoader loader = thread == null ? null : thread.getContextClassLoader(); loader != null; loader = loader.getParent()) {
            if (loader instanceof URLClassLoader) {
                urls.addAll(Arrays.asList(((URLClassLoader) loader).getURLs()));
            }
        }
        return urls;
    }

    @Override
    public List<ThreadModel> getThreadsWithClassloaders() throws Exception {
        List<ThreadModel> result = new ArrayList<ThreadModel>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            ThreadModel model = new ThreadModel();
            model.setName(thread.getName());
            // String.valueOf turns a missing loader into the text "null".
            model.setClassLoader(String.valueOf(thread.getContextClassLoader()));
            result.add(model);
        }
        return result;
    }

    /**
     * True when the JVM can tell the monitors threads hold.
     */
    @Override
    public boolean isThreadingEnabled() throws Exception {
        return threads.isObjectMonitorUsageSupported();
    }

    @Override
    public ThreadStackResult getThreadStack(long threadId, String threadName, int depth) throws Exception {
        ThreadStackResult result = new ThreadStackResult();
        // A depth of zero or below asks for the whole stack.
        ThreadInfo info = threads.getThreadInfo(threadId, depth <= 0 ? Integer.MAX_VALUE : depth);
        // A non-null name must match the thread found for the id; otherwise an empty result means
        // not found. A null name skips this check.
        if (info == null || (threadName != null && !threadName.equals(info.getThreadName()))) {
            return result;
        }
        result.setThreadName(info.getThreadName());
        for (StackTraceElement element : info.getStackTrace()) {
            result.getThreadStack().add(toElement(element));
        }
        return result;
    }

    /**
     * When several threads share the name, any one of them may be returned, because the map's
     * order is unspecified.
     */
    private static Thread findThread(String name) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name)) {
                return thread;
            }
        }
        return null;
    }

    private static ThreadStackElement toElement(StackTraceElement frame) {
        ThreadStackElement element = new ThreadStackElement();
        element.setClassName(frame.getClassName());
        element.setFileName(frame.getFileName());
        // Negative when the line is unknown, and -2 for a native method.
        element.setLineNumber(frame.getLineNumber());
        element.setMethodName(frame.getMethodName());
        element.setNativeMethod(frame.isNativeMethod());
        return element;
    }
}
