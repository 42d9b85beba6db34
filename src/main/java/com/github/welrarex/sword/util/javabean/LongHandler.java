/*
 * Parses a field's text as a Long, and uses the random source shared through JavaTypeHandlers for
 * samples.
 */
package com.github.welrarex.sword.util.javabean;

class LongHandler implements IDataTypeHandler {

    @Override
    public Object getValue(String fieldValue) {
        // Text such as "12L" or null fails parsing and returns null.
        try {
            return Long.valueOf(fieldValue);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public Object exampleValue() {
        return JavaTypeHandlers.random.nextLong();
    }
}
