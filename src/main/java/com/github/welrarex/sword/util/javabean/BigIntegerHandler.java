/*
 * Converts a field's text to a BigInteger through Numbers.createBigInteger, and makes random
 * BigInteger sample values.
 */
package com.github.welrarex.sword.util.javabean;

import com.github.welrarex.sword.core.Numbers;

import java.math.BigInteger;

class BigIntegerHandler implements IDataTypeHandler {

    @Override
    public Object getValue(String fieldValue) {
        return Numbers.createBigInteger(fieldValue);
    }

    @Override
    public Object exampleValue() {
        // The random long from Numbers.random is wrapped as a BigInteger.
        return BigInteger.valueOf(Numbers.random(100000, 9999999));
    }
}
