/*
 * Gives each alert notification filter type a display name and converts such a name back to its
 * constant, through a lookup map filled once when the enum class loads.
 */
package com.garletia.console.client.alert;

import java.util.HashMap;
import java.util.Map;

/** Types of filters for obtaining Alert Notifications.
 */
public enum AlertNotificationFilterType {
	ALERT ("Alert"),
	SERVER ("Server"),
	SEVERITY ("Severity"),
	TYPE ("Type");
	
	
	/**
	 * Keys are the display names such as "Alert", not constant names such as "ALERT".
	 */
	private static Map<String, AlertNotificationFilterType> filterTypeMap =  new HashMap<String, AlertNotificationFilterType>();
	
	static {
		for (AlertNotificationFilterType each : AlertNotificationFilterType.values()) {
			filterTypeMap.put(each.getName(), each);
		}
	}
	
	
	private final String name;
	
	private AlertNotificationFilterType(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Lookup is exact and case-sensitive: "Server" yields SERVER, while "SERVER" or "server" throw
	 * RuntimeException; null throws IllegalArgumentException before the map is read.
	 */
	public static AlertNotificationFilterType fromString(String candidateFilterType) {
		if (candidateFilterType == null) {
			throw new IllegalArgumentException("Null argument when converting string to the corresponding FilterType enum.");
		}
		
		AlertNotificationFilterType filterType = filterTypeMap.get(candidateFilterType);
		if (filterType == null) {
			String message = candidateFilterType + " not found while trying to obtain the corresponding AlertNotificationFilterType from the String";	
			throw new RuntimeException(message);
		}
		return filterType;
    }
}
