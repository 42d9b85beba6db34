/*
 * Subtype of Entry in the domain package that adds nothing but its own serialVersionUID.
 */
package com.github.welrarex.sword.domain;

import com.github.welrarex.sword.core.Entry;

/**
 * 键值对
 */
public class PairValue<K, V> extends Entry<K, V> {

	private static final long serialVersionUID = 1L;

	public PairValue(K key, V value) {
		super(key, value);
	}

}
