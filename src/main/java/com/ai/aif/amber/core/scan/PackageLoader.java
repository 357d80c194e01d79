/*
 * Implements IScan with the reflections library: it collects types under a package that carry the
 * given annotation, then keeps only those that are assignable to the requested type.
 */
package com.ai.aif.amber.core.scan;

import java.lang.annotation.Annotation;
import java.util.HashSet;
import java.util.Set;

import org.reflections.Reflections;

/**
 * <p>Title: 基于 org.reflections 的包扫描 </p>
 */
public class PackageLoader implements IScan {

    @Override
    public Set<Class<?>> scan(String pack, Class<? extends Annotation> annotation, Class<?> type) {
        Set<Class<?>> classes = new HashSet<Class<?>>();
        // The package name is trimmed of surrounding whitespace first; a null pack throws
        // NullPointerException.
        for (Class<?> clazz : new Reflections(pack.trim()).getTypesAnnotatedWith(annotation)) {
            // The result is re-checked, so a class with the annotation but an unrelated type is
            // dropped.
            if (clazz.isAnnotationPresent(annotation) && type.isAssignableFrom(clazz)) {
                classes.add(clazz);
            }
        }
        return classes;
    }
}
