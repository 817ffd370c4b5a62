/*
 * Read-only summary row for one transaction: ids, application name, timestamp, processing time,
 * and a status given both as a label and as an ordinal. The constructor fixes every value, since
 * no setters exist.
 */
package com.garletia.mmc;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;
import java.util.Date;

public class TransactionSummary implements BeanModelTag, Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String customId;
    private String applicationName;
    private Date timestamp;
    private long processingTime;
    private String statusLabel;
    private int statusOrdinal;

    public TransactionSummary() {
        // Delegates to the full constructor with null for every reference field and 0 for
        // processing time and status ordinal.
        this(null, null, null, null, 0, null, 0);
    }
    
    public TransactionSummary(String id, String customId, String applicationName, Date timestamp, long processingTime, String statusLabel, int statusOrdinal) {
        this.id = id;
        this.customId = customId;
        this.applicationName = applicationName;
        this.timestamp = timestamp;
        this.processingTime = processingTime;
        this.statusLabel = statusLabel;
        this.statusOrdinal = statusOrdinal;
    }

    public String getId() {
        return id;
    }

    public String getCustomId() {
        return customId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    /**
     * Returns the stored Date reference itself, so a caller who changes it changes this summary.
     */
    public final Date getTimestamp() {
		return timestamp;
	}

	public final long getProcessingTime() {
		return processingTime;
	}

	public final String getStatusLabel() {
        return statusLabel;
    }

    public final int getStatusOrdinal() {
        return statusOrdinal;
    }
}
