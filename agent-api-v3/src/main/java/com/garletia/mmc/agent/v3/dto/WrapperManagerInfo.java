package com.garletia.mmc.agent.v3.dto;

import java.io.Serializable;

/**
 * Serializable snapshot of the wrapper manager's state. Every value is copied in through a setter,
 * and nothing here reads the live process, so values stay as they were when filled. Booleans start
 * false, the process ids and the JVM id start at 0, and strings start at null. Build time and
 * version are kept as strings, unparsed.
 */
public class WrapperManagerInfo implements Serializable
{

    /**
     * @uml.property  name="serialVersionUID"
     */
    private static final long serialVersionUID = 1L;

    /**
     * @uml.property  name="buildTime"
     */
    private String buildTime;

    /**
     * @uml.property  name="consoleTitle"
     */
    private String consoleTitle;

    /**
     * @uml.property  name="controlledByNativeWrapper"
     */
    private boolean controlledByNativeWrapper;

    /**
     * @uml.property  name="debugEnabled"
     */
    private boolean debugEnabled;

    /**
     * @uml.property  name="hasShutdownHookBeenTriggered"
     */
    private boolean hasShutdownHookBeenTriggered;

    /**
     * @uml.property  name="javaPID"
     */
    private long javaPID;

    /**
     * @uml.property  name="jvmId"
     */
    private long jvmId;

    /**
     * @uml.property  name="launchedAsService"
     */
    private boolean launchedAsService;

    /**
     * @uml.property  name="professionalEdition"
     */
    private boolean professionalEdition;

    /**
     * @uml.property  name="standardEdition"
     */
    private boolean standardEdition;

    /**
     * @uml.property  name="version"
     */
    private String version;

    /**
     * @uml.property  name="wrapperPID"
     */
    private long wrapperPID;

    /**
     * Getter of the property <tt>buildTime</tt>
     * @return  Returns the buildTime.
     * @uml.property  name="buildTime"
     */
    public String getBuildTime()
    {
        return buildTime;
    }

    /**
     * Setter of the property <tt>buildTime</tt>
     * @param buildTime  The buildTime to set.
     * @uml.property  name="buildTime"
     */
    public void setBuildTime(String buildTime)
    {
        this.buildTime = buildTime;
    }

    /**
     * Getter of the property <tt>consoleTitle</tt>
     * @return  Returns the consoleTitle.
     * @uml.property  name="consoleTitle"
     */
    public String getConsoleTitle()
    {
        return consoleTitle;
    }

    /**
     * Setter of the property <tt>consoleTitle</tt>
     * @param consoleTitle  The consoleTitle to set.
     * @uml.property  name="consoleTitle"
     */
    public void setConsoleTitle(String consoleTitle)
    {
        this.consoleTitle = consoleTitle;
    }

    /**
     * Getter of the property <tt>controlledByNativeWrapper</tt>
     * @return  Returns the controlledByNativeWrapper.
     * @uml.property  name="controlledByNativeWrapper"
     */
    public boolean isControlledByNativeWrapper()
    {
        return controlledByNativeWrapper;
    }

    /**
     * Setter of the property <tt>controlledByNativeWrapper</tt>
     * @param controlledByNativeWrapper  The controlledByNativeWrapper to set.
     * @uml.property  name="controlledByNativeWrapper"
     */
    public void setControlledByNativeWrapper(boolean controlledByNativeWrapper)
    {
        this.controlledByNativeWrapper = controlledByNativeWrapper;
    }

    /**
     * Getter of the property <tt>debugEnabled</tt>
     * @return  Returns the debugEnabled.
     * @uml.property  name="debugEnabled"
     */
    public boolean isDebugEnabled()
    {
        return debugEnabled;
    }

    /**
     * Setter of the property <tt>debugEnabled</tt>
     * @param debugEnabled  The debugEnabled to set.
     * @uml.property  name="debugEnabled"
     */
    public void setDebugEnabled(boolean debugEnabled)
    {
        this.debugEnabled = debugEnabled;
    }

    /**
     * Getter of the property <tt>hasShutdownHookBeenTriggered</tt>
     * @return  Returns the hasShutdownHookBeenTriggered.
     * @uml.property  name="hasShutdownHookBeenTriggered"
     */
    public boolean isHasShutdownHookBeenTriggered()
    {
        // Because the getter is named isHasShutdownHookBeenTriggered, JavaBeans introspection
        // reports the boolean property as "hasShutdownHookBeenTriggered".
        return hasShutdownHookBeenTriggered;
    }

    /**
     * Setter of the property <tt>hasShutdownHookBeenTriggered</tt>
     * @param hasShutdownHookBeenTriggered  The hasShutdownHookBeenTriggered to set.
     * @uml.property  name="hasShutdownHookBeenTriggered"
     */
    public void setHasShutdownHookBeenTriggered(boolean hasShutdownHookBeenTriggered)
    {
        this.hasShutdownHookBeenTriggered = hasShutdownHookBeenTriggered;
    }

    /**
     * Getter of the property <tt>javaPID</tt>
     * @return  Returns the javaPID.
     * @uml.property  name="javaPID"
     */
    public long getJavaPID()
    {
        // Process ids are kept as long. 0 is also what an unset id reads as.
        return javaPID;
    }

    /**
     * Setter of the property <tt>javaPID</tt>
     * @param javaPID  The javaPID to set.
     * @uml.property  name="javaPID"
     */
    public void setJavaPID(long javaPID)
    {
        this.javaPID = javaPID;
    }

    /**
     * Getter of the property <tt>jvmId</tt>
     * @return  Returns the jvmId.
     * @uml.property  name="jvmId"
     */
    public long getJVMId()
    {
        // The accessors are named getJVMId and setJVMId, so JavaBeans introspection reports the
        // property as "JVMId", keeping both leading capitals, not as the field name "jvmId".
        return jvmId;
    }

    /**
     * Setter of the property <tt>jvmId</tt>
     * @param jvmId  The jvmId to set.
     * @uml.property  name="jvmId"
     */
    public void setJVMId(long jvmId)
    {
        this.jvmId = jvmId;
    }

    /**
     * Getter of the property <tt>launchedAsService</tt>
     * @return  Returns the launchedAsService.
     * @uml.property  name="launchedAsService"
     */
    public boolean isLaunchedAsService()
    {
        return launchedAsService;
    }

    /**
     * Setter of the property <tt>launchedAsService</tt>
     * @param launchedAsService  The launchedAsService to set.
     * @uml.property  name="launchedAsService"
     */
    public void setLaunchedAsService(boolean launchedAsService)
    {
        this.launchedAsService = launchedAsService;
    }

    /**
     * Getter of the property <tt>professionalEdition</tt>
     * @return  Returns the professionalEdition.
     * @uml.property  name="professionalEdition"
     */
    public boolean isProfessionalEdition()
    {
        // Professional and standard edition are two separate flags; nothing here stops them from
        // both being true or both being false.
        return professionalEdition;
    }

    /**
     * Setter of the property <tt>professionalEdition</tt>
     * @param professionalEdition  The professionalEdition to set.
     * @uml.property  name="professionalEdition"
     */
    public void setProfessionalEdition(boolean professionalEdition)
    {
        this.professionalEdition = professionalEdition;
    }

    /**
     * Getter of the property <tt>standardEdition</tt>
     * @return  Returns the standardEdition.
     * @uml.property  name="standardEdition"
     */
    public boolean isStandardEdition()
    {
        return standardEdition;
    }

    /**
     * Setter of the property <tt>standardEdition</tt>
     * @param standardEdition  The standardEdition to set.
     * @uml.property  name="standardEdition"
     */
    public void setStandardEdition(boolean standardEdition)
    {
        this.standardEdition = standardEdition;
    }

    /**
     * Getter of the property <tt>version</tt>
     * @return  Returns the version.
     * @uml.property  name="version"
     */
    public String getVersion()
    {
        return version;
    }

    /**
     * Setter of the property <tt>version</tt>
     * @param version  The version to set.
     * @uml.property  name="version"
     */
    public void setVersion(String version)
    {
        this.version = version;
    }

    /**
     * Getter of the property <tt>wrapperPID</tt>
     * @return  Returns the wrapperPID.
     * @uml.property  name="wrapperPID"
     */
    public long getWrapperPID()
    {
        // Set independently of javaPID; nothing here relates the two.
        return wrapperPID;
    }

    /**
     * Setter of the property <tt>wrapperPID</tt>
     * @param wrapperPID  The wrapperPID to set.
     * @uml.property  name="wrapperPID"
     */
    public void setWrapperPID(long wrapperPID)
    {
        this.wrapperPID = wrapperPID;
    }
}
