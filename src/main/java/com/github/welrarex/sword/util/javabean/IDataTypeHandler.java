/*
 * Contract for one field type: parse a field's text, and produce a sample value.
 */
package com.github.welrarex.sword.util.javabean;

public interface IDataTypeHandler {

    Object getValue(String fieldValue);

    Object exampleValue();
}
