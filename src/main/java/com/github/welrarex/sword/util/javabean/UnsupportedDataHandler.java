/*
 * Stands for a field type with no conversion: parsing always throws, and the sample is null.
 */
package com.github.welrarex.sword.util.javabean;

class UnsupportedDataHandler implements IDataTypeHandler {

    /**
     * Kept only to name the type in the exception message.
     */
    private Class fieldType;

    public UnsupportedDataHandler(Class fieldType) {
        this.fieldType = fieldType;
    }

    @Override
    public Object getValue(String fieldValue) {
        // Any input, null included, throws, and the message carries the stored type.
        throw new RuntimeException("Unknown dataType : " + fieldType);
    }

    @Override
    public Object exampleValue() {
        return null;
    }
}
