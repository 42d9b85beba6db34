package com.github.welrarex.sword.domain;

import java.io.Serializable;

/**
 * 键值对
 */
public class PairValue<K, V> implements Serializable {

	private static final long serialVersionUID = 1L;

	private K key;

	private V value;

	public PairValue(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}

}
