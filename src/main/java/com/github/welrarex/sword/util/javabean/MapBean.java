/*
 * Holds field values as strings keyed by field name and turns them into a typed object. Entries
 * arrive through put, the map constructor, setFieldMap or create. format hands the same map to
 * BeanCreator.toEntityFromStringMap, which instantiates the class and fills each field whose name
 * matches a key, converting the string through toFieldValue.
 */
package com.github.welrarex.sword.util.javabean;

import com.github.welrarex.sword.core.BizObjects;
import com.github.welrarex.sword.domain.BaseDO;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MapBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, String> rawFieldMap = new HashMap<>(16);

    public MapBean() {
    }

    public MapBean(Map<String, String> fieldMap) {
        // Keeps the given map itself, so later changes made through either reference are shared.
        this.rawFieldMap = fieldMap;
    }

    public void put(String key, String value) {
        // The map can be null after setFieldMap(null) or the map constructor with null, so put
        // recreates it first.
        if (null == this.rawFieldMap) {
            rawFieldMap = new HashMap<>(16);
        }
        rawFieldMap.put(key, value);
    }

    public String get(String key) {
        return this.rawFieldMap.get(key);
    }

    public Map<String, String> getFieldMap() {
        return rawFieldMap;
    }

    public void setFieldMap(Map<String, String> rawFieldMap) {
        this.rawFieldMap = rawFieldMap;
    }

    /**
     * Keys with no matching field are ignored, and a value that fails conversion is logged and
     * becomes null.
     */
    public <T> T format(Class<T> clazz) {
        return BeanCreator.toEntityFromStringMap(clazz, this.rawFieldMap);
    }

    @Override
    public String toString() {
        return getClass().getName() + "=" + rawFieldMap;
    }

    public static MapBean create(String... keyAndValues) {
        Map<String, String> map = new HashMap<>();
        if (null == keyAndValues) {
            return new MapBean(map);
        }
        // An odd count, such as three arguments, fails here before any pair is stored.
        BizObjects.requireTrue((keyAndValues.length % 2) == 0, "The parameter keyAndValues array length must be even number.");
        for (int i = 0; i < keyAndValues.length; i++) {
            // Each odd index closes a pair with the one before it; ("a","1","b",null) keeps only
            // a=1, because a pair with a null key or value is skipped.
            if ((i % 2) != 0 && null != keyAndValues[i-1] && null != keyAndValues[i]) {
                map.put(keyAndValues[i-1], keyAndValues[i]);
            }
        }
        return new MapBean(map);
    }

    /**
     * Fills three string entries and prints the BaseDO that format builds from them.
     */
    public static void main(String[] args) {
        MapBean bean = new MapBean();
        bean.put("yes", "true");
        bean.put("version", "1111121");
        bean.put("gmtCreate", "2019-03-21 08:58:58");
        BaseDO obj = bean.format(BaseDO.class);
        System.out.println(obj);
    }

}
