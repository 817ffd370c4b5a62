/*
 * Stores one stack frame as a serializable bean and renders it in the usual Java stack-trace form.
 * Only toString holds logic; it picks the text inside the parentheses from the native flag, the
 * file name and the line number.
 */
package org.mule.galaxy.ee.common.dto;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

/**
 * One frame of a thread's stack on a server.
 */
public class ThreadStackElement implements Serializable, BeanModelTag
{
    private static final long serialVersionUID = 1L;

    private String className;
    private String fileName;
    /**
     * Defaults to 0, so an unset line prints as ":0" rather than being left out.
     */
    private int lineNumber;
    private String methodName;
    private boolean nativeMethod;

    public ThreadStackElement()
    {
    }

    public String getClassName()
    {
        return className;
    }

    public void setClassName(String className)
    {
        this.className = className;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public int getLineNumber()
    {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber)
    {
        this.lineNumber = lineNumber;
    }

    public String getMethodName()
    {
        return methodName;
    }

    public void setMethodName(String methodName)
    {
        this.methodName = methodName;
    }

    public boolean isNativeMethod()
    {
        return nativeMethod;
    }

    public void setNativeMethod(boolean nativeMethod)
    {
        this.nativeMethod = nativeMethod;
    }

    /**
     * @return the frame as a Java stack trace shows it, e.g. "a.B.c(B.java:12)"
     */
    @Override
    public String toString()
    {
        String location;
        // Checked first, so a native frame prints "Native Method" even when a file name and line
        // are set.
        if (nativeMethod)
        {
            location = "Native Method";
        }
        else if (fileName == null)
        {
            // With no file name the line number is not printed at all, whatever its value.
            location = "Unknown Source";
        }
        else
        {
            // A negative line drops the number: file "B.java" with line -1 gives "a.B.c(B.java)".
            location = lineNumber >= 0 ? fileName + ":" + lineNumber : fileName;
        }
        // Null class or method names print as the text "null", since string concatenation does not
        // reject them.
        return className + "." + methodName + "(" + location + ")";
    }
}
