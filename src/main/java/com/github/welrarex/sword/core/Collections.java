/*
 * Null-tolerant check: isNotEmpty is false for a null collection and for an empty one.
 */
package com.github.welrarex.sword.core;

import java.util.Collection;

/**
 * 集合工具
 */
public class Collections {

    protected Collections() {
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return null != collection && !collection.isEmpty();
    }

}
