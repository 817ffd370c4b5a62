/*
 * Holds one stack frame as its class, file and method names, a line number and a native flag, as
 * plain values set through its setters.
 */
package com.garletia.common.agent.thread;

import java.io.Serializable;

/**
 * One frame of a thread's stack.
 */
public class ThreadStackElement implements Serializable {
    private static final long serialVersionUID = 1L;

    private String className;
    /**
     * May stay null when no source file is known.
     */
    private String fileName;
    /**
     * Stored unchecked; StackTraceElement uses negative numbers for unknown or native lines.
     */
    private int lineNumber;
    private String methodName;
    private boolean nativeMethod;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public boolean isNativeMethod() {
        return nativeMethod;
    }

    public void setNativeMethod(boolean nativeMethod) {
        this.nativeMethod = nativeMethod;
    }
}
