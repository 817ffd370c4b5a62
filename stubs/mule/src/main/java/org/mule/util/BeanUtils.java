/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.util;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public final class BeanUtils
{
    private BeanUtils()
    {
    }

    /**
     * Copies every property readable on {@code orig} (through the getters of its
     * interfaces, then of its class) to the property of the same name and type
     * writable on {@code dest}; a property written as a String gets the value's text.
     */
    public static void copyProperties(Object dest, Object orig)
        throws IntrospectionException, IllegalAccessException, InvocationTargetException
    {
        Map<String, Method> getters = new HashMap<String, Method>();
        for (Class<?> iface : orig.getClass().getInterfaces())
        {
            collectGetters(iface, getters);
        }
        collectGetters(orig.getClass(), getters);
        for (PropertyDescriptor target : Introspector.getBeanInfo(dest.getClass()).getPropertyDescriptors())
        {
            Method setter = target.getWriteMethod();
            Method getter = getters.get(target.getName());
            if (setter == null || getter == null)
            {
                continue;
            }
            Class<?> type = setter.getParameterTypes()[0];
            // A value that fits the setter's type neither directly nor as text is skipped here.
            // The commons-beanutils copyProperties that the runtime's BeanUtils inherits converts
            // it through its registered converters instead, for example the text "12" into an int.
            if (box(type).isAssignableFrom(box(getter.getReturnType())))
            {
                setter.invoke(dest, getter.invoke(orig));
            }
            else if (type == String.class)
            {
                Object value = getter.invoke(orig);
                setter.invoke(dest, value == null ? null : String.valueOf(value));
            }
        }
    }

    private static void collectGetters(Class<?> type, Map<String, Method> getters) throws IntrospectionException
    {
        BeanInfo info = Introspector.getBeanInfo(type);
        for (PropertyDescriptor property : info.getPropertyDescriptors())
        {
            if (property.getReadMethod() != null && !"class".equals(property.getName()) && !getters.containsKey(property.getName()))
            {
                getters.put(property.getName(), property.getReadMethod());
            }
        }
    }

    private static Class<?> box(Class<?> type)
    {
        if (!type.isPrimitive())
        {
            return type;
        }
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return Void.class;
    }
}
