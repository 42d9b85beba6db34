/*
 * Converts a field's text to java.sql.Time through DateUtil, and makes random times as samples.
 */
package com.github.welrarex.sword.util.javabean;

import com.github.welrarex.sword.util.DateUtil;

import java.util.Date;

class TimeHandler implements IDataTypeHandler {

    @Override
    public Object getValue(String fieldValue) {
        return DateUtil.toTime(fieldValue);
    }

    @Override
    public Object exampleValue() {
        // A random java.util.Date between fixed bounds is drawn first, then converted to
        // java.sql.Time.
        Date datetime = DateUtil.randomDate("1970-07-01", "2099-08-31");
        return DateUtil.toTime(datetime);
    }
}
