/*
 * Holds YAML text and exposes it as java.util.Properties, parsing once at construction and caching
 * the result. Both constructors end in initialize, which stores the text and attempts the parse. A
 * failure there is only logged, so the cache stays null and the first asProperties call parses
 * again, this time letting the BizException propagate. The File constructor requires an existing
 * regular file, reads it as UTF-8 and rejects empty content before parsing.
 */
package com.github.welrarex.sword.util.yml;

import com.github.welrarex.sword.BizException;
import com.github.welrarex.sword.core.BizObjects;
import com.github.welrarex.sword.core.Strings;
import com.github.welrarex.sword.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YmlConfigFile {

    private static final Logger logger = LoggerFactory.getLogger(YmlConfigFile.class);

    /**
     * Volatile so the unlocked null check in asProperties sees the value written inside the
     * synchronized transformToProperties.
     */
    private volatile Properties cachedProperties;

    private String ymlContent;

    public YmlConfigFile(String content) {
        initialize(content);
    }

    public YmlConfigFile(File ymlFile) {
        BizObjects.requireNotNull(ymlFile, "No ymlFile!");
        BizObjects.requireTrue(ymlFile.exists() && ymlFile.isFile(), Strings.format("File => [{}] is not a true ymlFile.", ymlFile.getPath()));
        String content = "";
        try {
            content = FileUtil.readAsString(ymlFile, "UTF-8");
        } catch (IOException e) {
            logger.error("Read ymlFile error", e);
            // The read error is logged and rethrown as a BizException that keeps the IOException
            // as its cause.
            throw new BizException(Strings.format("Read ymlFile[{}] failed", ymlFile.getPath()), e);
        }
        // Only the File path rejects empty text; blank text given to the String constructor
        // becomes empty Properties in toProperties.
        BizObjects.requireNotEmpty(content, "YmlFile content is Empty!");
        initialize(content);
    }

    protected void initialize(String content) {
        this.ymlContent = content;
        tryTransformToProperties();
    }

    public Properties asProperties() {
        // Null here means the eager parse in initialize failed; this retry throws instead of
        // swallowing the error.
        if (null == cachedProperties) {
            transformToProperties();
        }
        return cachedProperties;
    }

    private boolean tryTransformToProperties() {
        try {
            transformToProperties();
            return true;
        } catch (Throwable ex) {
            logger.warn("yaml to properties failed, reason: {}", ex);
            return false;
        }
    }

    private synchronized void transformToProperties() {
        cachedProperties = toProperties();
    }

    private Properties toProperties() {
        // Blank content skips the parser and yields an empty Properties object.
        if (Strings.isBlank(this.ymlContent)) {
            return new Properties();
        }

        try {
            return YamlParser.getInstance().yamlToProperties(this.ymlContent);
        } catch (Throwable ex) {
            // Any Throwable from the parser, errors included, is wrapped so callers see a single
            // exception type.
            throw new BizException("Parse yaml file content failed ", ex);
        }
    }

    /**
     * Loads the YAML file at a fixed path and prints its properties to standard output.
     */
    public static void main(String[] args) {
        String path = "/codes/iii/config-center/config-center-admin/src/main/resources/application-dev.yml";
        YmlConfigFile file = new YmlConfigFile(new File(path));
        file.asProperties().list(System.out);
    }

}
