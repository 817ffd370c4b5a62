/*
 * Alert raised from a log, adding the log file and the line to the base alert fields; both are
 * fixed at construction and have no setters.
 */
package com.garletia.common.agent.alert;

import com.garletia.common.agent.sla.SLA;

public class LogAlertInfo extends AlertInfo {

    private final String logLine;

    private final String logFile;

    public LogAlertInfo(String source, SLA sla, String logFile, String logLine, String cannedAlertType) {
        super(source, sla, cannedAlertType);
        this.logFile = logFile;
        this.logLine = logLine;
    }

    public String getLogLine() {
        return logLine;
    }

    public String getLogFile() {
        return logFile;
    }
}
