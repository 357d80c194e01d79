package com.ai.aif.amber.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>Title: 监听配置文件的回调类, value 为文件名, {key} 时取配置项 key 的值 </p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AmberUpdate {

    String value();

    String encoding() default "utf-8";
}
