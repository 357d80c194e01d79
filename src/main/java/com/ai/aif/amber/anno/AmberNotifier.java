/*
 * Runtime-visible type annotation whose value array lists the configuration keys a callback class
 * wants to be notified about.
 */
package com.ai.aif.amber.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>Title: 监听配置项变更的回调类, value 为配置项 </p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AmberNotifier {

    String[] value();
}
