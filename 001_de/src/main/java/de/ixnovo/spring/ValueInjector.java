/*
 * Copies string properties into the fields of target that carry Spring's @Value annotation. The
 * key is the annotation text without "${" and "}", with an optional prefix in front.
 */
package de.ixnovo.spring;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Value;

public class ValueInjector {

    public static void injectValues(Object target, Properties props, String prefix) throws IllegalAccessException {
        List<Field> fieldList = new ArrayList<>();
        fieldList.addAll(Arrays.asList(target.getClass().getDeclaredFields()));
        Class<?> superClass = target.getClass().getSuperclass();
        // Only the direct superclass is scanned, so fields declared higher up are never injected.
        if (superClass != null && superClass != Object.class) {
            fieldList.addAll(Arrays.asList(superClass.getDeclaredFields()));
        }
        for (Field field : fieldList) {
            Value annotation = field.getAnnotation(Value.class);
            if (annotation != null) {
                // Example: "${db.url}" with prefix "app" gives the key "app.db.url". A default
                // written after a colon stays part of the key.
                String key = annotation.value().replace("${", "").replace("}", "");
                if (prefix != null) {
                    key = prefix + "." + key;
                }
                String val = props.getProperty(key);
                // A missing key leaves the field's current value unchanged.
                if (val != null) {
                    field.setAccessible(true);
                    field.set(target, val);
                }
            }
        }
    }
}
