/*
 * Alert table header labels; ConstantsWithLookup allows fetching each one by method name at
 * runtime, so renaming a method breaks string lookups.
 */
package com.garletia.console.client;

import com.google.gwt.i18n.client.ConstantsWithLookup;

public interface AlertHeaderConstants extends ConstantsWithLookup {
	String DATE();

	String DESCRIPTION();

	String DESTINATION();

	String NAME();

	String SERVER();

	String SERVER_OR_GROUP();

	String SEVERITY();

	String STATUS();

	String SUMMARY();

	String TYPE();
}
