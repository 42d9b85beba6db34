/*
 * Converts a field's text to a BigDecimal through Numbers.createBigDecimal, and makes random
 * BigDecimal sample values.
 */
package com.github.welrarex.sword.util.javabean;

import com.github.welrarex.sword.core.Numbers;
import com.github.welrarex.sword.core.Strings;

class BigDecimalHandler implements IDataTypeHandler {

    @Override
    public Object getValue(String fieldValue) {
        return Numbers.createBigDecimal(fieldValue);
    }

    @Override
    public Object exampleValue() {
        // Joins a random whole part and a random fractional part with a dot, so the string parses
        // as a decimal.
        String str = Strings.concat(Numbers.random(100000, 999999999), ".", Numbers.random(11, 999999));
        return Numbers.createBigDecimal(str);
    }
}
