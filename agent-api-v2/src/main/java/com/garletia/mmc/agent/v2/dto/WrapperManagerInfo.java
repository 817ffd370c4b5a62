/*
 * Carries facts about the process wrapper as a serializable bean: build and version strings,
 * console title, process and JVM ids, and flags for native control, debug, shutdown hook, service
 * launch and edition. Every field has a plain getter and setter with no checks, so defaults are
 * zero, false or null until set.
 */
package com.garletia.mmc.agent.v2.dto;

import java.io.Serializable;

/**
 * <code>WrapperManagerInfo</code> contains information about the java wrapper.
 */
public class WrapperManagerInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Build time is kept as a string, not a parsed date, so its format is whatever the producer
	 * supplies.
	 */
	private String buildTime;
	private String consoleTitle;
	private boolean controlledByNativeWrapper;
	private boolean debugEnabled;
	/**
	 * JavaBeans introspection maps isHasShutdownHookBeenTriggered to the property
	 * hasShutdownHookBeenTriggered.
	 */
	private boolean hasShutdownHookBeenTriggered;
	private long jvmId;
	private long javaPID;
	private boolean launchedAsService;
	/**
	 * The two edition flags are independent; nothing here stops both being true or both false.
	 */
	private boolean professionalEdition;
	private boolean standardEdition;
	private String version;
	private long wrapperPID;

	public String getBuildTime()
	{
		return this.buildTime;
	}

	public void setBuildTime(String buildTime)
	{
		this.buildTime = buildTime;
	}

	public String getConsoleTitle()
	{
		return this.consoleTitle;
	}

	public void setConsoleTitle(String consoleTitle)
	{
		this.consoleTitle = consoleTitle;
	}

	public boolean isControlledByNativeWrapper()
	{
		return this.controlledByNativeWrapper;
	}

	public void setControlledByNativeWrapper(boolean ccontrolledByNativeWrapper)
	{
		this.controlledByNativeWrapper = ccontrolledByNativeWrapper;
	}

	public boolean isDebugEnabled()
	{
		return this.debugEnabled;
	}

	public void setDebugEnabled(boolean debugEnabled)
	{
		this.debugEnabled = debugEnabled;
	}

	public boolean isHasShutdownHookBeenTriggered()
	{
		return this.hasShutdownHookBeenTriggered;
	}

	public void setHasShutdownHookBeenTriggered(boolean hasShutdownHookBeenTriggered)
	{
		this.hasShutdownHookBeenTriggered = hasShutdownHookBeenTriggered;
	}

	public long getJavaPID()
	{
		return this.javaPID;
	}

	public void setJavaPID(long javaPID)
	{
		this.javaPID = javaPID;
	}

	/**
	 * The JVM spelling in getJVMId and setJVMId makes bean introspection report the property as
	 * JVMId rather than jvmId.
	 */
	public long getJVMId()
	{
		return this.jvmId;
	}

	public void setJVMId(long jvmId)
	{
		this.jvmId = jvmId;
	}

	public boolean isLaunchedAsService()
	{
		return this.launchedAsService;
	}

	public void setLaunchedAsService(boolean launchedAsService)
	{
		this.launchedAsService = launchedAsService;
	}

	public boolean isProfessionalEdition()
	{
		return this.professionalEdition;
	}

	public void setProfessionalEdition(boolean professionalEdition)
	{
		this.professionalEdition = professionalEdition;
	}

	public boolean isStandardEdition()
	{
		return this.standardEdition;
	}

	public void setStandardEdition(boolean standardEdition)
	{
		this.standardEdition = standardEdition;
	}

	public String getVersion()
	{
		return this.version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public long getWrapperPID()
	{
		return this.wrapperPID;
	}

	public void setWrapperPID(long wrapperPID)
	{
		this.wrapperPID = wrapperPID;
	}
}
