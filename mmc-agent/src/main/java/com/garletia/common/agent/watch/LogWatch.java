package com.garletia.common.agent.watch;

import com.garletia.common.agent.alert.LogAlertInfo;
import com.garletia.common.agent.sla.SLA;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.tools.ant.DirectoryScanner;

/**
 * Watches log files for lines matching a regular expression; each matching line
 * written since the previous check raises an alert. The files are named by
 * comma separated ant-style patterns, relative to the base directory.
 */
public class LogWatch extends AbstractWatch<SLA> implements PeriodicWatch<SLA> {

    private final long periodMs;

    private Pattern alertPattern;

    /**
     * Empty means no file is watched.
     */
    private String[] logFilesPatterns = new String[0];

    /** Read position of each file, where the previous check stopped. */
    private final Map<String, Long> positions = new HashMap<String, Long>();

    public LogWatch(long periodMs) {
        this.periodMs = periodMs;
    }

    @Override
    public long getPeriodMs() {
        return periodMs;
    }

    public void setAlertRegex(String alertRegex) {
        this.alertPattern = alertRegex == null ? null : Pattern.compile(alertRegex);
    }

    public void setLogFilesExpression(String logFilesExpression) {
        this.logFilesPatterns = logFilesExpression == null ? new String[0] : logFilesExpression.trim().split("\\s*,\\s*");
    }

    /**
     * The directory the log file patterns are relative to.
     */
    protected String getBasedir() {
        return System.getProperty("user.dir");
    }

    /**
     * Only lines written after the watch starts raise alerts.
     */
    @Override
    public synchronized void initialise() throws Exception {
        // Records each file's current length so existing content raises no alert. Files that
        // appear later have no entry and are read from their start.
        for (File file : getLogFiles()) {
            positions.put(file.getAbsolutePath(), file.length());
        }
    }

    @Override
    public synchronized void checkValue() {
        // Without a regex there is nothing to match, so files are not read and positions do not
        // move.
        if (alertPattern == null) {
            return;
        }
        for (File file : getLogFiles()) {
            try {
                checkFile(file);
            } catch (IOException e) {
                // A file that cannot be read is logged and keeps its position, while the other
                // files are still checked.
                if (getLogger().isWarnEnabled()) {
                    getLogger().warn(String.format("Cannot read <%s>", file), e);
                }
            }
        }
    }

    protected File[] getLogFiles() {
        File basedir = new File(getBasedir());
        // A missing base directory, or no patterns, watches no files.
        if (!basedir.isDirectory() || logFilesPatterns.length == 0) {
            return new File[0];
        }
        DirectoryScanner scanner = new DirectoryScanner();
        scanner.setBasedir(basedir);
        scanner.setIncludes(logFilesPatterns);
        scanner.scan();
        String[] names = scanner.getIncludedFiles();
        File[] files = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = new File(basedir, names[i]);
        }
        return files;
    }

    private void checkFile(File file) throws IOException {
        String key = file.getAbsolutePath();
        Long known = positions.get(key);
        long position = known == null ? 0L : known;
        if (file.length() < position) {
            // the file was rolled over: read it again from the start
            position = 0L;
        }
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            in.seek(position);
            // At most Integer.MAX_VALUE bytes are read in one check. Bytes beyond that are left
            // for the next check.
            byte[] bytes = new byte[(int) Math.min(Integer.MAX_VALUE, in.length() - position)];
            in.readFully(bytes);
            String text = new String(bytes, StandardCharsets.UTF_8);
            // lineStart ends just after the last '\n'. For example, "ok\nERR x\npart" stops at 9,
            // so "part" is left for the next check.
            int lineStart = 0;
            // Lines end at '\n'; a "\r" before it is dropped so CRLF files match the same way.
            for (int end = text.indexOf('\n'); end >= 0; end = text.indexOf('\n', lineStart)) {
                String line = text.substring(lineStart, end);
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                // find() matches anywhere in the line. Each matching line raises its own alert.
                if (alertPattern.matcher(line).find()) {
                    getAlertHandler().onAlert(new LogAlertInfo(file.getName(), getSLA(), key, line, getAlertType()));
                }
                lineStart = end + 1;
            }
            // an unfinished last line is read again at the next check
            positions.put(key, position + text.substring(0, lineStart).getBytes(StandardCharsets.UTF_8).length);
        } finally {
            in.close();
        }
    }
}
