/*
 * Declares producing a sun.reflect FieldAccessor for a reflected Field.
 */
package com.garletia.common.agent.util;

import java.lang.reflect.Field;

import sun.reflect.FieldAccessor;

public interface AccessorFactory {

	FieldAccessor getFieldAccessor(Field field);

}
