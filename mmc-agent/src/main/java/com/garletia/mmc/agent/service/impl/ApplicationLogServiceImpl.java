package com.garletia.mmc.agent.service.impl;

import com.garletia.mmc.agent.v3.dto.AgentReply;
import com.garletia.mmc.agent.v3.dto.GetAllLogLevelsReply;
import com.garletia.mmc.agent.v3.dto.GetAllLogLevelsRequest;
import com.garletia.mmc.agent.v3.dto.GetLogLevelReply;
import com.garletia.mmc.agent.v3.dto.GetLogLevelRequest;
import com.garletia.mmc.agent.v3.dto.LogLevelAssignment;
import com.garletia.mmc.agent.v3.dto.SetLogLevelReply;
import com.garletia.mmc.agent.v3.dto.SetLogLevelRequest;
import com.garletia.mmc.agent.v3.service.ApplicationLogService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.mule.module.launcher.application.Application;

/**
 * Reads and changes logger levels inside a deployed application's own Log4j 2 LoggerContext. Every
 * reply starts as ERROR and becomes OK only after all steps have succeeded.
 */
public class ApplicationLogServiceImpl extends AbstractService implements
		ApplicationLogService {

	private final Log log = LogFactory.getLog(this.getClass());

	@Override
	public GetLogLevelReply getLogLevel(GetLogLevelRequest request) {
		log.info("getLogLevel request");
		GetLogLevelReply reply = new GetLogLevelReply();
		// Starting as ERROR means any exception that skips the OK assignment still reports
		// failure.
		reply.setStatus(AgentReply.STATUS_ENUM.ERROR);

		try {
			String appName = request.getApplicationName();
			reply.setApplicationName(appName);

			LoggerContext context = getLoggerContext(appName);

			String scope = request.getScope();
			Level logLevel = getLogLevel(appName, context, scope);

			reply.setApplicationName(appName);
			reply.setScope(scope);
			// A null level means no level is set for the scope. The call still succeeds and says
			// so in the description.
			if (logLevel != null) {
				reply.setLogLevel(logLevel.toString());
			} else {
				reply.setDescription(String.format(
						"The log level for \"%s:%s\" has not been set",
						appName, scope));
			}
			reply.setStatus(AgentReply.STATUS_ENUM.OK);

		} catch (NullPointerException e) {
			reply.setStatus(AgentReply.STATUS_ENUM.ERROR);
			reply.setDescription("A NullPointerException occurred");
		} catch (Exception e) {
			reply.setStatus(AgentReply.STATUS_ENUM.ERROR);
			reply.setDescription(e.getMessage());
		}

		return reply;
	}

	public SetLogLevelReply setLogLevel(SetLogLevelRequest request) {
		log.info("setLogLevel request");

		SetLogLevelReply reply = new SetLogLevelReply();
		reply.setStatus(AgentReply.STATUS_ENUM.ERROR);
		try {
			// The old level on the log
			List<LogLevelAssignment> previousAssignments = new ArrayList<LogLevelAssignment>();

			String appName = request.getApplicationName();
			reply.setApplicationName(appName);

			LoggerContext context = getLoggerContext(appName);

			// Assignments are applied one at a time. If a later one fails validation, the earlier
			// ones stay applied and the reply carries only the error, without the previous
			// assignments.
			for (LogLevelAssignment assignment : request
					.getLogLevelAssignments()) {

				String scope = assignment.getScope();

				// Check that the log level is valid
				String levelName = assignment.getLogLevel();
				// Validation runs before the old level is read or anything is changed, so an
				// invalid name leaves its scope untouched.
				validateLogLevelName(levelName);

				Level newLevel = Level.toLevel(levelName);

				Level oldLevel = getLogLevel(appName, context, scope);

				LogLevelAssignment prevAssignment = new LogLevelAssignment();
				if (oldLevel != null) // old level can be null
					prevAssignment.setLogLevel(oldLevel.toString());

				prevAssignment.setScope(scope);

				// Previous assignments are kept in request order so they can be replayed to
				// restore the levels. A missing level means the scope had none.
				previousAssignments.add(prevAssignment);

				setLogLevel(appName, context, scope, newLevel);
			}

			reply.setNewAssignments(request.getLogLevelAssignments());
			reply.setPreviousAssignments(previousAssignments);
			reply.setStatus(AgentReply.STATUS_ENUM.OK);

			return reply;
		} catch (NullPointerException e) {
			reply.setStatus(AgentReply.STATUS_ENUM.ERROR);
			reply.setDescription("A NullPointerException occurred");
		} catch (Exception e) {
			reply.setStatus(AgentReply.STATUS_ENUM.ERROR);
			reply.setDescription(e.getMessage());
		}

		return reply;

	}

	/**
	 * Check that the log level is a valid level.
	 * 
	 * @param levelName
	 *            the string representation of the log level
	 */
	private void validateLogLevelName(String levelName) {
		// Since level converts invalid log levels to DEBUG, check that the
		// log level generates itself as a string
		Level testLevel = Level.toLevel(levelName);
		// The check is case-sensitive: "INFO" round-trips and passes, while "info" comes back as
		// "INFO" and is rejected. Unknown names and null come back as "DEBUG" and are rejected as
		// well.
		if (!testLevel.toString().equals(levelName)) {
			throw new IllegalArgumentException(String.format(
					"The log level \"%s\" is not supported or recognized",
					levelName));
		}
	}

	/**
	 * Lookup all scopes and log levels for an application. Only set log levels
	 * are found. getLogLevel will return null for loggers that have no set log
	 * level.
	 */
	@Override
	public GetAllLogLevelsReply getAllLogLevels(GetAllLogLevelsRequest request) {
		GetAllLogLevelsReply reply = new GetAllLogLevelsReply();
		reply.setStatus(AgentReply.STATUS_ENUM.ERROR);

		String appName = request.getApplicationName();
		reply.setApplicationName(appName);

		try {

			LoggerContext context = getLoggerContext(appName);
			List<LogLevelAssignment> assignments = new ArrayList<LogLevelAssignment>();

			// Iterates over a copy of the context's loggers rather than the live collection.
			Enumeration<Logger> loggerEnum = Collections.enumeration(new ArrayList<Logger>(context.getLoggers()));
			while (loggerEnum.hasMoreElements()) {
				Logger currLogger = loggerEnum.nextElement();
				if (currLogger.getLevel() != null) { // ensure that the log level is
													// set
					LogLevelAssignment assignment = new LogLevelAssignment();
					assignment.setLogLevel(currLogger.getLevel().toString());
					assignment.setScope(currLogger.getName());
					assignments.add(assignment);
				}
			}

			reply.setLogLevelAssignments(assignments);
			reply.setStatus(AgentReply.STATUS_ENUM.OK);

			return reply;
		} catch (Exception e) {
			reply.setStatus(AgentReply.STATUS_ENUM.ERROR);
			reply.setDescription(String.format(
					"Unable to get log levels: \"%s\"", e.getMessage()));
		}

		return reply;
	}

	/**
	 * Update the log level for a logger scope and level for an application.
	 * 
	 * Any existing logger configuration for the scope is replaced.
	 * 
	 * @param context
	 *            the logger context for the application
	 * @param name
	 *            the name of the logger scope
	 * @param level
	 *            the new log level
	 */
	private void setLogLevel(String applicationName, final LoggerContext context,
			final String name, final Level level) {
		log.info(String.format("Set log level for application \"%s\" to level \"%s\"", name, level.toString()));

		// Callers obtain the context through getLoggerContext first, which rejects unknown
		// applications. The application's class loader is the context loader only for this change
		// and is restored in finally, even on failure.
		Application app = getDeploymentService().findApplication(applicationName);
		 ClassLoader appClassLoader = app.getArtifactClassLoader()
		 .getClassLoader();
		ClassLoader originalClassLoader = Thread.currentThread()
				.getContextClassLoader();

		try {
			Thread.currentThread().setContextClassLoader(appClassLoader);

			final Configuration configuration = context.getConfiguration();

			// "rootLogger" in any case and the empty string both address the root logger.
			if ("rootLogger".equalsIgnoreCase(name) || name.isEmpty()) {
				configuration.getRootLogger().setLevel(level);
			} else {
				// Removing first replaces any existing configuration for the name, including its
				// appenders. The new config is additive, so events still reach the parent's
				// appenders.
				configuration.removeLogger(name);
				configuration.addLogger(name,
						new LoggerConfig(name, Level.getLevel(level.name()), true));
			}
			// Existing loggers pick up the changed configuration only after this call.
			context.updateLoggers(configuration);
		} finally {
			Thread.currentThread().setContextClassLoader(originalClassLoader);
		}
	}

	/**
	 * Get the log level for a specific context and logger named logger name.
	 */
	private Level getLogLevel(String applicationName, LoggerContext context, String name) {
		log.info(String.format("Get log level for \"%s\"", name));

		Application app = getDeploymentService().findApplication(applicationName);

		ClassLoader appClassLoader = app.getArtifactClassLoader()
				.getClassLoader();
		ClassLoader originalClassLoader = Thread.currentThread()
				.getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(appClassLoader);

			Logger logger = getLogger(context, name);
			return logger.getLevel();
		} finally {
			Thread.currentThread().setContextClassLoader(originalClassLoader);
		}
	}

	/**
	 * Get a Logger for the given context.
	 * 
	 * If the logger name is "", then the root logger will be returned. If the
	 * logger name is "rootLogger", the root logger will be returned.
	 * 
	 * @param context
	 *            a LoggerContext (obtained through
	 *            getLoggerContext(applicationName))
	 */
	private Logger getLogger(LoggerContext context, String name) {
		Logger logger;

		// The name must be non-null. "rootLogger" in any case and "" both select the root logger.
		if ("rootLogger".equalsIgnoreCase(name) || name.isEmpty()) {
			logger = org.apache.logging.log4j.LogManager.getRootLogger();
		} else {
			logger = (Logger) context.getLogger(name);
		}

		if (logger == null) {
			throw new IllegalArgumentException(
					String.format(
							"Could not get Logger for \"%s\".  It is not valid for the application",
							name));
		}

		return logger;
	}

	/**
	 * Get a LoggerContext for the given application.
	 * 
	 * This is useful for managing all logging within an application.
	 * 
	 * @param applicationName
	 *            the application name
	 * @return a LoggerContext for an application
	 */
	private LoggerContext getLoggerContext(String applicationName) {
		log.info(String.format("Get logger repository for application \"%s\"",
				applicationName));

		Application app = getDeploymentService().findApplication(applicationName);
		// Unknown application names fail here with a readable message, and the other helpers
		// depend on this check having already run.
		if(app == null) {
			throw new IllegalArgumentException(
					String.format(
							"The application \"%s\" is not running in this Mule server.",
							applicationName));
		}
		ClassLoader appClassLoader = app.getArtifactClassLoader()
				.getClassLoader();

		if (appClassLoader == null) {
			throw new IllegalArgumentException(String.format(
					"Could not acquire class loader for application %s",
					applicationName));
		}

		// Passing false makes the lookup use the application's class loader instead of the
		// caller's.
		return (LoggerContext) org.apache.logging.log4j.LogManager.getContext(appClassLoader,
				false);
	}
}
