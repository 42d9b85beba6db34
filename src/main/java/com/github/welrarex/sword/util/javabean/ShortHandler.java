/*
 * Parses a field's text as a short, and makes random short sample values.
 */
package com.github.welrarex.sword.util.javabean;

import com.github.welrarex.sword.core.Numbers;

class ShortHandler implements IDataTypeHandler {

    @Override
    public Object getValue(String fieldValue) {
        try {
            // Text such as "40000" or null fails parsing and returns null.
            return Short.valueOf(fieldValue);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public Object exampleValue() {
        // The bounds span the whole short range before the cast narrows the result.
        return (short)Numbers.random(Short.MIN_VALUE, Short.MAX_VALUE);
    }
}
