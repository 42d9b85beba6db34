/*
 * Parses a field's text as a byte, and makes random byte sample values.
 */
package com.github.welrarex.sword.util.javabean;

import com.github.welrarex.sword.core.Numbers;

class ByteHandler implements IDataTypeHandler {

    @Override
    public Object getValue(String fieldValue) {
        // Text that Byte.valueOf rejects, such as "300", "abc" or null, gives null instead of an
        // exception.
        try {
            return Byte.valueOf(fieldValue);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public Object exampleValue() {
        // The bounds span the whole byte range before the cast narrows the result.
        return (byte)Numbers.random(Byte.MIN_VALUE, Byte.MAX_VALUE);
    }
}
