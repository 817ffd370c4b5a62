/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.impl.jcr.onm;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.ValueFactory;

import org.apache.jackrabbit.util.Text;

/**
 * Copies bean properties (those with a getter and a setter) to and from a JCR node. Plain values (strings,
 * numbers, booleans, dates, enums) become properties, collections of plain values multi-valued properties,
 * maps a child node with one property per entry, nested beans a child node, collections of beans same-name
 * child nodes, and any other Serializable value a binary property holding its serialized form.
 */
class BeanNodeMapper {

    String getId(Object bean) {
        try {
            Method m = bean.getClass().getMethod("getId");
            Object id = m.invoke(bean);
            return id == null ? null : id.toString();
        } catch (NoSuchMethodException e) {
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void setId(Object bean, String id) {
        try {
            bean.getClass().getMethod("setId", String.class).invoke(bean, id);
        } catch (NoSuchMethodException e) {
            // an object without an id is found by its properties only
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void write(Object bean, Node node) throws RepositoryException {
        for (PropertyDescriptor pd : properties(bean.getClass())) {
            Object value;
            try {
                value = pd.getReadMethod().invoke(bean);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read " + pd.getName() + " of " + bean, e);
            }
            String name = Text.escapeIllegalJcrChars(pd.getName());
            clear(node, name);
            if (value != null) {
                writeValue(node, name, value);
            }
        }
    }

    private void clear(Node node, String name) throws RepositoryException {
        if (node.hasProperty(name)) {
            node.getProperty(name).remove();
        }
        for (NodeIterator it = node.getNodes(name); it.hasNext();) {
            it.nextNode().remove();
        }
    }

    private void writeValue(Node node, String name, Object value) throws RepositoryException {
        ValueFactory vf = node.getSession().getValueFactory();
        if (isPlain(value.getClass())) {
            node.setProperty(name, toValue(vf, value));
        } else if (value instanceof Collection) {
            Collection<?> c = (Collection<?>) value;
            if (allPlain(c)) {
                List<Value> values = new ArrayList<Value>();
                for (Object o : c) {
                    values.add(toValue(vf, o));
                }
                node.setProperty(name, values.toArray(new Value[0]));
            } else {
                for (Object o : c) {
                    write(o, node.addNode(name, "nt:unstructured"));
                }
            }
        } else if (value instanceof Map) {
            Node mapNode = node.addNode(name, "nt:unstructured");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (e.getValue() != null) {
                    writeValue(mapNode, Text.escapeIllegalJcrChars(String.valueOf(e.getKey())), e.getValue());
                }
            }
        } else if (value instanceof byte[]) {
            node.setProperty(name, vf.createBinary(new ByteArrayInputStream((byte[]) value)));
        } else if (!properties(value.getClass()).isEmpty()) {
            write(value, node.addNode(name, "nt:unstructured"));
        } else if (value instanceof Serializable) {
            node.setProperty(name, vf.createBinary(new ByteArrayInputStream(serialize(value))));
        } else {
            throw new IllegalArgumentException("Cannot store " + value.getClass() + " in property " + name);
        }
    }

    void read(Node node, Object bean) throws RepositoryException {
        for (PropertyDescriptor pd : properties(bean.getClass())) {
            String name = Text.escapeIllegalJcrChars(pd.getName());
            Method setter = pd.getWriteMethod();
            Type type = setter.getGenericParameterTypes()[0];
            Object value = readValue(node, name, type);
            if (value == null && pd.getPropertyType().isPrimitive()) {
                continue;
            }
            try {
                setter.invoke(bean, value);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot set " + pd.getName() + " of " + bean, e);
            }
        }
    }

    private Object readValue(Node node, String name, Type type) throws RepositoryException {
        Class<?> raw = rawClass(type);
        if (node.hasProperty(name)) {
            Property p = node.getProperty(name);
            if (p.isMultiple()) {
                Collection<Object> c = Set.class.isAssignableFrom(raw) ? new LinkedHashSet<Object>()
                        : new ArrayList<Object>();
                Class<?> element = rawClass(typeArgument(type, 0));
                for (Value v : p.getValues()) {
                    c.add(fromValue(v, element));
                }
                return c;
            }
            if (p.getType() == PropertyType.BINARY && !isPlain(raw)) {
                return fromBinary(p.getBinary(), raw);
            }
            return fromValue(p.getValue(), raw);
        }
        if (!node.hasNode(name)) {
            return null;
        }
        if (Map.class.isAssignableFrom(raw)) {
            Node mapNode = node.getNode(name);
            Map<String, Object> map = new HashMap<String, Object>();
            Type valueType = typeArgument(type, 1);
            for (PropertyIterator it = mapNode.getProperties(); it.hasNext();) {
                Property p = it.nextProperty();
                if (!p.getName().startsWith("jcr:")) {
                    map.put(Text.unescapeIllegalJcrChars(p.getName()), readValue(mapNode, p.getName(), valueType));
                }
            }
            for (NodeIterator it = mapNode.getNodes(); it.hasNext();) {
                Node child = it.nextNode();
                map.put(Text.unescapeIllegalJcrChars(child.getName()), readValue(mapNode, child.getName(), valueType));
            }
            return map;
        }
        if (Collection.class.isAssignableFrom(raw)) {
            Collection<Object> c = Set.class.isAssignableFrom(raw) ? new LinkedHashSet<Object>() : new ArrayList<Object>();
            Class<?> element = rawClass(typeArgument(type, 0));
            for (NodeIterator it = node.getNodes(name); it.hasNext();) {
                c.add(readBean(it.nextNode(), element));
            }
            return c;
        }
        return readBean(node.getNode(name), raw);
    }

    private Object readBean(Node node, Class<?> cls) throws RepositoryException {
        try {
            Object bean = cls.getDeclaredConstructor().newInstance();
            read(node, bean);
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make a " + cls, e);
        }
    }

    private static List<PropertyDescriptor> properties(Class<?> cls) {
        List<PropertyDescriptor> result = new ArrayList<PropertyDescriptor>();
        if (cls.isPrimitive() || cls.getName().startsWith("java.")) {
            return result;
        }
        try {
            BeanInfo info = Introspector.getBeanInfo(cls, Object.class);
            for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
                if (pd.getReadMethod() != null && pd.getWriteMethod() != null) {
                    result.add(pd);
                }
            }
        } catch (IntrospectionException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    private static boolean isPlain(Class<?> c) {
        return c.isPrimitive() || c == String.class || Number.class.isAssignableFrom(c) || c == Boolean.class
                || c == Character.class || Calendar.class.isAssignableFrom(c) || Date.class.isAssignableFrom(c)
                || c.isEnum() || (c.getSuperclass() != null && c.getSuperclass().isEnum());
    }

    private static boolean allPlain(Collection<?> c) {
        for (Object o : c) {
            if (o != null && !isPlain(o.getClass())) {
                return false;
            }
        }
        return true;
    }

    private static Value toValue(ValueFactory vf, Object v) {
        if (v instanceof Boolean) {
            return vf.createValue((Boolean) v);
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return vf.createValue(((Number) v).longValue());
        }
        if (v instanceof Number) {
            return vf.createValue(((Number) v).doubleValue());
        }
        if (v instanceof Calendar) {
            return vf.createValue((Calendar) v);
        }
        if (v instanceof Date) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) v);
            return vf.createValue(c);
        }
        if (v instanceof Enum) {
            return vf.createValue(((Enum<?>) v).name());
        }
        return vf.createValue(String.valueOf(v));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object fromValue(Value v, Class<?> c) throws RepositoryException {
        if (c == Boolean.class || c == boolean.class) {
            return v.getBoolean();
        }
        if (c == Long.class || c == long.class) {
            return v.getLong();
        }
        if (c == Integer.class || c == int.class) {
            return (int) v.getLong();
        }
        if (c == Short.class || c == short.class) {
            return (short) v.getLong();
        }
        if (c == Double.class || c == double.class) {
            return v.getDouble();
        }
        if (c == Float.class || c == float.class) {
            return (float) v.getDouble();
        }
        if (c == Character.class || c == char.class) {
            String s = v.getString();
            return s.isEmpty() ? null : s.charAt(0);
        }
        if (Calendar.class.isAssignableFrom(c)) {
            return v.getDate();
        }
        if (Date.class.isAssignableFrom(c)) {
            return v.getDate().getTime();
        }
        if (c.isEnum()) {
            return Enum.valueOf((Class<Enum>) c, v.getString());
        }
        if (c == String.class || c == Object.class) {
            switch (v.getType()) {
                case PropertyType.LONG:
                    return c == Object.class ? (Object) v.getLong() : v.getString();
                case PropertyType.BOOLEAN:
                    return c == Object.class ? (Object) v.getBoolean() : v.getString();
                case PropertyType.DATE:
                    return c == Object.class ? (Object) v.getDate() : v.getString();
                default:
                    return v.getString();
            }
        }
        return v.getString();
    }

    private static Object fromBinary(Binary binary, Class<?> c) throws RepositoryException {
        try (InputStream in = binary.getStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            if (c == byte[].class) {
                return out.toByteArray();
            }
            try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(out.toByteArray()))) {
                return ois.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read a " + c, e);
        } finally {
            binary.dispose();
        }
    }

    private static byte[] serialize(Object value) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
                oos.writeObject(value);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot serialize " + value, e);
        }
    }

    private static Class<?> rawClass(Type t) {
        if (t instanceof Class) {
            return (Class<?>) t;
        }
        if (t instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) t).getRawType();
        }
        return Object.class;
    }

    private static Type typeArgument(Type t, int index) {
        if (t instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) t).getActualTypeArguments();
            if (index < args.length) {
                return args[index];
            }
        }
        return Object.class;
    }
}
