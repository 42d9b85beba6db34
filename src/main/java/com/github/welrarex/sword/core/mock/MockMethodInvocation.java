package com.github.welrarex.sword.core.mock;

/**
 * Pairs a key string with a no-argument invoke returning an Object.
 */
public interface MockMethodInvocation {
	
	String getUniqKey();
	
	Object invoke();

}
