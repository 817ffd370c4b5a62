/*
 * Supplies the fixed UI strings for the alert screens: list actions, the per-type alert definition
 * fields and tips, the create and edit dialogs and their save outcomes, and column labels. Each
 * method is a GWT Constants accessor keyed by its own name, and none declares a default value, so
 * each needs an entry in the interface's properties files.
 */
package com.garletia.console.client;

import com.google.gwt.i18n.client.Constants;

public interface AlertsConstants extends Constants {
	String alerts();

	String delete();

	String markAsRead();

	String tip();

	String fieldName();

	String descriptionField();

	String activeField();

	String logRegexTip();

	String logRegexLogsField();

	String logRegexPatternField();

	String statsTip();

	String statNameField();

	String serverField();

	String periodField();

	String notificationDelayField();

	String comparisonField();

	String valueField();

	String JMXTip();

	String JMXBrowseBtn();

	String JMXMBeanField();

	String JMXAttributeField();

	String lowMemoryTip();

	String thresholdPercentageField();

	String lowMemoryPoolField();

	String serverDownTip();

	String serverUpTip();

	String URLHealthTip();

	String statusCodeField();

	String URLField();

	String webappsAppField();

	String webAppStatistics_Tip();

	String webAppAvgProcessingTimeTip();

	String webAppAvgRequestsTip();

	String webAppErrorCountTip();

	String viewRaisedAlerts();

	String alertDefinitions();

	String alertDestinations();

	String alertNotifications();

	String viewAlerts();

	String description();

	String createANewAlert();

	String control();

	String newAlert();

	String deleteAlert();

	String activate();

	String confirm();

	String disable();

	String activateAlertDefinitionsPrompt();

	String disableAlertDefinitionsPrompt();

	String deleteAlertDefinitionsPrompt();

	String createANewDestination();

	String newDestination();

	String newNotification();

	String createANewNotification();

	String addAlert();

	String editAlert();

	String save();

	String cancel();

	String actionCanceled();

	String alertSaved();

	String errorWhileSaving();

	String alertAlreadyExists();

	/**
	 * These column labels repeat the names in AlertHeaderConstants but are separate keys, resolved
	 * statically rather than by name lookup, so each interface keeps its own text.
	 */
	String date();

	String destination();

	String name();

	String server();

	String serverOrGroup();

	String severity();

	String status();

	String summary();

	String type();

	String active();

	String add();

	String filter();

}
