/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.config.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Configuration values by key; numbers are kept as BigDecimal. as(Class) fills a configuration class from them.
 */
@NonNullByDefault
public class Configuration {

    private final Map<String, Object> properties = new ConcurrentHashMap<>();

    public Configuration() {
    }

    public Configuration(@Nullable Map<String, ?> properties) {
        if (properties != null) {
            properties.forEach(this::put);
        }
    }

    public @Nullable Object get(String key) {
        return properties.get(key);
    }

    /**
     * A null value removes the key here, so containsKey then gives false; openHAB's Configuration
     * stores the null under the key instead. Values handed to the constructor go through this
     * method, so their null entries are dropped too.
     */
    public @Nullable Object put(String key, @Nullable Object value) {
        if (value == null) {
            return properties.remove(key);
        }
        return properties.put(key, value instanceof Number number && !(value instanceof BigDecimal)
                ? new BigDecimal(number.toString())
                : value);
    }

    public boolean containsKey(String key) {
        return properties.containsKey(key);
    }

    public Set<String> keySet() {
        return Set.copyOf(properties.keySet());
    }

    public Map<String, Object> getProperties() {
        return new HashMap<>(properties);
    }

    /**
     * A new instance whose fields named like a key get that key's value; a record is made through its canonical
     * constructor, with absent keys as null, 0 or false.
     */
    public <T> T as(Class<T> configurationClass) {
        try {
            if (configurationClass.isRecord()) {
                RecordComponent[] components = configurationClass.getRecordComponents();
                Class<?>[] types = new Class<?>[components.length];
                Object[] args = new Object[components.length];
                for (int i = 0; i < components.length; i++) {
                    types[i] = components[i].getType();
                    args[i] = convert(properties.get(components[i].getName()), types[i]);
                }
                Constructor<T> constructor = configurationClass.getDeclaredConstructor(types);
                constructor.setAccessible(true);
                return constructor.newInstance(args);
            }
            Constructor<T> constructor = configurationClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            T instance = constructor.newInstance();
            for (Class<?> type = configurationClass; type != null && type != Object.class; type = type
                    .getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    Object value = properties.get(field.getName());
                    if (value != null && !Modifier.isStatic(field.getModifiers())
                            && !Modifier.isFinal(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(instance, convert(value, field.getType()));
                    }
                }
            }
            return instance;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot fill " + configurationClass.getName(), e);
        }
    }

    private static @Nullable Object convert(@Nullable Object value, Class<?> type) {
        if (value == null) {
            return type == boolean.class ? Boolean.FALSE
                    : type.isPrimitive() ? convert(BigDecimal.ZERO, type) : null;
        }
        if (type == String.class) {
            return value instanceof BigDecimal decimal ? decimal.toPlainString() : value.toString();
        }
        if (type == boolean.class || type == Boolean.class) {
            return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
        }
        if (Number.class.isAssignableFrom(type) || type.isPrimitive()) {
            BigDecimal number = value instanceof BigDecimal decimal ? decimal : new BigDecimal(value.toString());
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            } else if (type == long.class || type == Long.class) {
                return number.longValue();
            } else if (type == double.class || type == Double.class) {
                return number.doubleValue();
            } else if (type == float.class || type == Float.class) {
                return number.floatValue();
            }
            return number;
        }
        return value;
    }

    @Override
    public String toString() {
        return properties.toString();
    }
}
