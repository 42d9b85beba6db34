/*
 * Parses a field's text as a Float, and uses the random source shared through JavaTypeHandlers for
 * samples.
 */
package com.github.welrarex.sword.util.javabean;

class FloatHandler implements IDataTypeHandler {

    @Override
    public Object getValue(String fieldValue) {
        // Unparseable text such as "x1" returns null rather than throwing.
        try {
            return Float.valueOf(fieldValue);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public Object exampleValue() {
        return JavaTypeHandlers.random.nextFloat();
    }
}
