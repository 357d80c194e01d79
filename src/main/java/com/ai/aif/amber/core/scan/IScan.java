package com.ai.aif.amber.core.scan;

import java.lang.annotation.Annotation;
import java.util.Set;

/**
 * <p>Title: 回调类扫描 </p>
 */
public interface IScan {

    /**
     * @param pack 包名(含子包)
     * @param annotation 类上的注解
     * @param type 类实现的接口
     * @return 符合条件的类
     */
    Set<Class<?>> scan(String pack, Class<? extends Annotation> annotation, Class<?> type);
}
