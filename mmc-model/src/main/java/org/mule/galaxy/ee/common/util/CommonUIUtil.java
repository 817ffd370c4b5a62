package org.mule.galaxy.ee.common.util;

import com.extjs.gxt.ui.client.widget.Info;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.DateTimeFormat.PredefinedFormat;

import java.util.Date;
import java.util.List;

import org.mule.galaxy.ee.common.charts.Chart;

/**
 * Display formatting shared by the console's screens and its model: byte counts, durations and
 * processing times. Uses only what the GWT compiler can translate. infoDisplay and longToDate run in the
 * browser only (they need GXT's widgets and GWT's locale).
 */
public final class CommonUIUtil
{
    private static final long KB = 1024L;
    private static final long MB = KB * KB;
    private static final long GB = KB * MB;

    private CommonUIUtil()
    {
    }

    /**
     * @return the count in whole GB, MB or KB (rounded down), or in bytes below 1 KB
     */
    public static String byteCountToDisplaySize(long size)
    {
        if (size >= GB)
        {
            return (size / GB) + " GB";
        }
        if (size >= MB)
        {
            return (size / MB) + " MB";
        }
        if (size >= KB)
        {
            return (size / KB) + " KB";
        }
        return size + " bytes";
    }

    /**
     * As byteCountToDisplaySize(long), for the numbers of grid summaries.
     */
    public static String byteCountToDisplaySize(Number size)
    {
        return byteCountToDisplaySize(size.longValue());
    }

    /**
     * @param nanos a processing time in nanoseconds
     */
    public static String processingTimeToString(long nanos)
    {
        if (nanos < 1000L)
        {
            return nanos + " ns";
        }
        if (nanos < 1000000L)
        {
            return (nanos / 1000L) + " \u00b5s";
        }
        return processingTimeMillisToString(nanos / 1000000L);
    }

    /**
     * @param millis a processing time in milliseconds
     */
    public static String processingTimeMillisToString(long millis)
    {
        if (millis < 1000L)
        {
            return millis + " ms";
        }
        if (millis < 60000L)
        {
            long rest = millis % 1000L;
            return (millis / 1000L) + "." + (rest < 10 ? "00" : rest < 100 ? "0" : "") + rest + " s";
        }
        return timestampToDisplaySize(millis);
    }

    /**
     * @param millis a length of time in milliseconds, e.g. an uptime
     * @return days, hours, minutes and seconds, leaving out leading zero units ("2h 0m 5s")
     */
    public static String timestampToDisplaySize(long millis)
    {
        long seconds = millis / 1000L;
        long days = seconds / 86400L;
        long hours = (seconds / 3600L) % 24L;
        long minutes = (seconds / 60L) % 60L;
        StringBuilder sb = new StringBuilder();
        if (days > 0)
        {
            sb.append(days).append("d ");
        }
        if (sb.length() > 0 || hours > 0)
        {
            sb.append(hours).append("h ");
        }
        if (sb.length() > 0 || minutes > 0)
        {
            sb.append(minutes).append("m ");
        }
        return sb.append(seconds % 60L).append('s').toString();
    }

    /**
     * @param tip the text of the tooltip; may hold HTML
     * @param text the text shown
     * @return HTML of the text with the tooltip GXT's quick tips show over it (e.g. in a grid cell)
     */
    public static String quickTip(String tip, String text)
    {
        String escapedTip = tip == null ? "" : tip.replace("&", "&amp;").replace("\"", "&quot;");
        return "<span qtip=\"" + escapedTip + "\">" + (text == null ? "" : text) + "</span>";
    }

    /**
     * Shows the message for a few seconds in a box at the top of the page.
     */
    public static void infoDisplay(String message)
    {
        Info.display("Information", message);
    }

    /**
     * @return the template of the items of a combo box listing servers, groups and clusters: their "name",
     *         with the image "icon" of the folder images/icons before it
     */
    public static String getServerTemplate()
    {
        return "<tpl for=\".\"><div class=\"x-combo-list-item\">"
                + "<span style=\"padding: 2px 2px 2px 20px; background-image: url('images/icons/{icon}');"
                + " background-repeat: no-repeat;\">{name}</span></div></tpl>";
    }

    /**
     * @param millis a time in milliseconds since the epoch
     * @return the date and time in the browser's locale, or null for 0 (unknown)
     */
    public static String longToDate(long millis)
    {
        if (millis <= 0)
        {
            return null;
        }
        return DateTimeFormat.getFormat(PredefinedFormat.DATE_TIME_MEDIUM).format(new Date(millis));
    }

    /**
     * Draws each of the charts again, e.g. after the statistics they show have changed.
     */
    public static void refreshCharts(List<Chart> charts)
    {
        if (charts == null)
        {
            return;
        }
        for (Chart chart : charts)
        {
            chart.refresh();
        }
    }
}
