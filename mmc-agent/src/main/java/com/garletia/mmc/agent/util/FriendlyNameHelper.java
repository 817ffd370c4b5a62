/*
 * Reads the documentation "name" annotation from Mule annotated objects. It returns null both for
 * objects that are not AnnotatedObject and for objects that lack the annotation.
 */
package com.garletia.mmc.agent.util;

import javax.xml.namespace.QName;

import org.mule.api.AnnotatedObject;

public final class FriendlyNameHelper {

	public static final String DOC_NAMESPACE_URI = "http://www.mulesoft.org/schema/mule/documentation";

	private FriendlyNameHelper() {
		// Utility class
	}

	public static String getFriendlyName(Object object) {
		if (!(object instanceof AnnotatedObject)) {
			return null;
		}
		AnnotatedObject annotatedObject = (AnnotatedObject) object;
		// The key is the documentation namespace plus the local part "name".
		Object friendlyName = annotatedObject.getAnnotation(new QName(DOC_NAMESPACE_URI, "name"));
		if (friendlyName != null) {
			// The value is returned through toString(), whatever its runtime type.
			return friendlyName.toString();
		}
		return null;
	}
}
