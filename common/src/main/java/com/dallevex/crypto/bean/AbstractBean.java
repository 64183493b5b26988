package com.dallevex.crypto.bean;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Base of request and response beans. Copies public fields to and from other objects by name,
 * e.g. between a bean and an entity.
 */
public abstract class AbstractBean {

    /**
     * Copies every public field of src whose name and assignable type match a public field of this
     * bean. Other fields are left as they are.
     */
    public void copyPropertiesFrom(Object src) {
        copyProperties(src, this);
    }

    /**
     * Copies every public field of this bean whose name and assignable type match a public field of
     * dst.
     */
    public void copyPropertiesTo(Object dst) {
        copyProperties(this, dst);
    }

    static void copyProperties(Object src, Object dst) {
        for (Field sf : src.getClass().getFields()) {
            if (!isCopyable(sf)) {
                continue;
            }
            Field df;
            try {
                df = dst.getClass().getField(sf.getName());
            } catch (NoSuchFieldException e) {
                continue;
            }
            if (!isCopyable(df) || !df.getType().isAssignableFrom(sf.getType())) {
                continue;
            }
            try {
                df.set(dst, sf.get(src));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static boolean isCopyable(Field f) {
        int mod = f.getModifiers();
        return !Modifier.isStatic(mod) && !Modifier.isFinal(mod);
    }
}
