/*
 * Parses a field's text as an Integer, and uses the random source shared through JavaTypeHandlers
 * for samples.
 */
package com.github.welrarex.sword.util.javabean;

class IntegerHandler implements IDataTypeHandler {

    @Override
    public Object getValue(String fieldValue) {
        // Text such as "2147483648" or null fails parsing and returns null.
        try {
            return Integer.valueOf(fieldValue);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public Object exampleValue() {
        return JavaTypeHandlers.random.nextInt();
    }

}
