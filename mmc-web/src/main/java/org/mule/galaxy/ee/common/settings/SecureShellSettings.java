/*
 * Enum keys naming the settings for secure shell command handling.
 */
package org.mule.galaxy.ee.common.settings;

public enum SecureShellSettings {
    COMMAND_TIMEOUTS,
    DEFAULT_PORT,
    HISTORY,
    LOG_FAILED_COMMANDS,
    FAILED_COMMAND_SEVERITY
}
