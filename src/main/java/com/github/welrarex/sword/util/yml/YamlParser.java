/*
 * Turns YAML text into flat Properties: it loads every document with SnakeYAML's SafeConstructor
 * and walks each map recursively, extending the key as it descends. One shared instance is handed
 * out, and since it holds no fields, concurrent calls don't interfere.
 */
package com.github.welrarex.sword.util.yml;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * YAML 文本 -> 扁平的 Properties：嵌套键以 "." 相连，列表元素为 key[i]，null 值为空串；多个文档依次合并
 */
public class YamlParser {

    private static final YamlParser INSTANCE = new YamlParser();

    public static YamlParser getInstance() {
        return INSTANCE;
    }

    public Properties yamlToProperties(String content) {
        Properties props = new Properties();
        // Yaml is not thread-safe, so each call uses its own
        Yaml yaml = new Yaml(new SafeConstructor());
        for (Object doc : yaml.loadAll(content)) {
            // An empty document, such as a lone "---", loads as null and is skipped.
            if (null == doc) {
                continue;
            }
            if (!(doc instanceof Map)) {
                throw new IllegalArgumentException("YAML document is not a map: " + doc);
            }
            // All documents write into the same props, so a key in a later document overwrites the
            // same flattened key from an earlier one.
            flatten("", doc, props);
        }
        return props;
    }

    private void flatten(String key, Object value, Properties props) {
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            // Only nested empty maps leave a marker: "a: {}" gives a="", while an empty top-level
            // map adds nothing.
            if (map.isEmpty() && !key.isEmpty()) {
                props.setProperty(key, "");
            }
            for (Map.Entry<?, ?> e : map.entrySet()) {
                String name = String.valueOf(e.getKey());
                flatten(key.isEmpty() ? name : key + "." + name, e.getValue(), props);
            }
        } else if (value instanceof Collection) {
            Collection<?> list = (Collection<?>) value;
            if (list.isEmpty()) {
                props.setProperty(key, "");
            }
            int i = 0;
            for (Object item : list) {
                // "s: [x, y]" gives s[0]=x and s[1]=y; nested lists produce keys like s[0][1].
                flatten(key + "[" + (i++) + "]", item, props);
            }
        } else {
            props.setProperty(key, null == value ? "" : value.toString());
        }
    }

}
