/*
 * Converts a field's text to a java.util.Date through DateUtil, and makes random dates as samples.
 */
package com.github.welrarex.sword.util.javabean;

import com.github.welrarex.sword.util.DateUtil;

class DateHandler implements IDataTypeHandler {

    @Override
    public Object getValue(String fieldValue) {
        return DateUtil.toDate(fieldValue);
    }

    @Override
    public Object exampleValue() {
        // Sample dates are drawn between two fixed bounds.
        return DateUtil.randomDate("1970-07-01", "2099-08-31");
    }
}
