/*
 * Ignores its input: both parsing and sample generation return null.
 */
package com.github.welrarex.sword.util.javabean;

class NullableDataHandler implements IDataTypeHandler {

    @Override
    public Object getValue(String fieldValue) {
        return null;
    }

    @Override
    public Object exampleValue() {
        return null;
    }
}
