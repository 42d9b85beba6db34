/*
 * Passes field text through unchanged and uses Strings.random with the arguments 6 and 32 for
 * sample values.
 */
package com.github.welrarex.sword.util.javabean;

import com.github.welrarex.sword.core.Strings;

class StringHandler implements IDataTypeHandler {

    @Override
    public Object getValue(String fieldValue) {
        return fieldValue;
    }

    @Override
    public Object exampleValue() {
        return Strings.random(6, 32);
    }
}
