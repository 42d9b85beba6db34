/*
 * Parses a field's text as a Double, and uses the random source shared through JavaTypeHandlers
 * for samples.
 */
package com.github.welrarex.sword.util.javabean;

class DoubleHandler implements IDataTypeHandler {

    @Override
    public Object getValue(String fieldValue) {
        // Unparseable text such as "1.2.3" returns null rather than throwing.
        try {
            return Double.valueOf(fieldValue);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public Object exampleValue() {
        return JavaTypeHandlers.random.nextDouble();
    }
}
