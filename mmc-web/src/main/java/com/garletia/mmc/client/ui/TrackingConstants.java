/*
 * Declares GWT localized strings, which take no arguments, for the event tracking tab. They cover
 * search criteria labels, result column titles, validation texts, and messages shown while loading
 * data or when it fails.
 */
package com.garletia.mmc.client.ui;

import com.google.gwt.i18n.client.Constants;

public interface TrackingConstants extends Constants {
	String tabName();
	String tabTooltip();
	
	String summaryHeader();
	String searchHeader();
	String searchButtonLabel();
	String noEvents();

	String noEventProperties();
	String eventProperties();

	String criteriaMathTypeSingularLabel();
	String criterionMathTypePluralLabel();
	String criterionMatchLabel();
	String criterionPageSizeLabel();
	String criterionTransactionsLabel();
	
	String noMatchingTransaction();
	String transactionDetailsToolTip();
	String switchView();

	/**
	 * Headings for event and transaction fields in the result views; each text is looked up under
	 * the method's own name.
	 */
	String event();
	String flowName();
	String duration();
	String type();
	String messageId();
	String correlationId();
	String result();
	String dateTimeStarted();
	String exceptionDetails();

	String mustBeANumericalValue();
	String mustBeBetween1and1000();
	String server();
	String	serverId();
	
	String close();
	
	String metaData();
	String beCouldNotLoadData();
	String loadingEventData();
}
