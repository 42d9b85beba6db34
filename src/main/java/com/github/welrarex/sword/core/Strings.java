/*
 * Null-tolerant text utilities: blank and empty tests, literal (non-regex) splitting and
 * replacing, "{}" formatting, naming-case conversions, key/value parsing and random alphanumeric
 * strings. split(text, separator) is the core splitter and drops empty pieces. splitAndTrim builds
 * on it, while split(text), splitArrayString and kvMap build on splitAndTrim. The case converters
 * rely on the splitter never yielding an empty part.
 */
package com.github.welrarex.sword.core;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * 字符串工具：null 安全；分隔符均按字面文本处理（非正则）
 */
public class Strings {

    /**
     * Shared zero-length result; sharing it is harmless because an empty array has no slots to
     * change.
     */
    private static final String[] EMPTY_ARRAY = new String[0];
    private static final char[] RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();

    protected Strings() {
    }

    /** null 元素按空串拼接 */
    public static String concat(Object... parts) {
        StringBuilder sbf = new StringBuilder();
        if (null != parts) {
            for (Object part : parts) {
                if (null != part) {
                    sbf.append(part);
                }
            }
        }
        return sbf.toString();
    }

    public static boolean containsAny(String text, String[] searches) {
        if (null == text || null == searches) {
            return false;
        }
        for (String s : searches) {
            if (null != s && text.contains(s)) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsAnyIgnoreCase(String text, String[] searches) {
        if (null == text || null == searches) {
            return false;
        }
        // Both sides are lowercased with the default locale, so matching follows that locale's
        // case rules.
        String lower = text.toLowerCase();
        for (String s : searches) {
            if (null != s && lower.contains(s.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    public static boolean endsWithIgnoreCase(String text, String suffix) {
        if (null == text || null == suffix) {
            return null == text && null == suffix;
        }
        // A suffix longer than text gives a negative offset, for which regionMatches returns
        // false, so no length check is needed.
        return text.regionMatches(true, text.length() - suffix.length(), suffix, 0, suffix.length());
    }

    public static boolean equals(String a, String b) {
        return null == a ? null == b : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return null == a ? null == b : a.equalsIgnoreCase(b);
    }

    public static boolean equalsAny(String text, String[] candidates) {
        if (null != candidates) {
            for (String c : candidates) {
                if (equals(text, c)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 依次用参数替换 "{}" 占位符，如 format("a={}, b={}", 1, 2) => "a=1, b=2"；参数不足时余下的占位符保留
     */
    public static String format(String pattern, Object... args) {
        if (null == pattern || null == args || 0 == args.length) {
            return pattern;
        }
        StringBuilder sbf = new StringBuilder(pattern.length() + 16 * args.length);
        int from = 0;
        for (Object arg : args) {
            int idx = pattern.indexOf("{}", from);
            // Surplus arguments are ignored: format("a={}", 1, 2) gives "a=1".
            if (idx < 0) {
                break;
            }
            // Array arguments print their elements; other values use String.valueOf, so null
            // prints as "null".
            sbf.append(pattern, from, idx).append(arg instanceof Object[] ? java.util.Arrays.deepToString((Object[]) arg) : String.valueOf(arg));
            from = idx + 2;
        }
        // Appends the rest of the pattern, including any placeholders that got no argument.
        return sbf.append(pattern, from, pattern.length()).toString();
    }

    /**
     * 取各单词（按 '_' '-' '.' 及驼峰分词）首字母的小写，如 "user_id" => "ui"，"UserInfo" => "ui"
     */
    public static String getClassnameShortFormat(String name) {
        if (isBlank(name)) {
            return name;
        }
        StringBuilder sbf = new StringBuilder();
        boolean wordStart = true;
        for (char c : name.trim().toCharArray()) {
            // '$' and whitespace also split words, so "Outer$Inner" gives "oi".
            if (c == '_' || c == '-' || c == '.' || c == '$' || Character.isWhitespace(c)) {
                wordStart = true;
                continue;
            }
            // Every capital starts a word too, so "HTTPServer" gives "https".
            if (wordStart || Character.isUpperCase(c)) {
                sbf.append(Character.toLowerCase(c));
            }
            wordStart = false;
        }
        return sbf.toString();
    }

    /**
     * 下划线命名转 Java 类名形式："user_name" => "UserName"；全大写的 "USER_NAME" 同样得到 "UserName"
     */
    public static String getJavaClassnameOrMethodname(String name) {
        if (isBlank(name)) {
            return name;
        }
        String text = name.trim();
        // Only all-caps input is lowercased per part; otherwise each part keeps its inner case,
        // e.g. "user_nAme" gives "UserNAme".
        boolean allUpper = text.equals(text.toUpperCase());
        StringBuilder sbf = new StringBuilder();
        for (String part : split(text, "_")) {
            String p = allUpper ? part.toLowerCase() : part;
            // split drops empty pieces, so "a__b" or a leading '_' never hands charAt(0) an empty
            // part.
            sbf.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1));
        }
        return sbf.toString();
    }

    /** "user_name" => "userName" */
    public static String getLowerJavaClassnameOrMethodname(String name) {
        // For example, "USER_NAME" becomes "UserName" and then "userName".
        return uncapitalize(getJavaClassnameOrMethodname(name));
    }

    public static boolean isAnyBlank(CharSequence... texts) {
        // Passing no texts at all counts as blank.
        if (null == texts || 0 == texts.length) {
            return true;
        }
        for (CharSequence t : texts) {
            if (isBlank(t)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isBlank(CharSequence text) {
        if (null == text) {
            return true;
        }
        for (int i = 0; i < text.length(); i++) {
            // Character.isWhitespace excludes the non-breaking space, so text made only of those
            // is not blank.
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence text) {
        return !isBlank(text);
    }

    public static boolean isNotEmpty(CharSequence text) {
        return null != text && text.length() > 0;
    }

    /**
     * 解析 "1^启用;0^停用" 这样的文本（kvMap(text, ";", "^")）为保持顺序的键值映射；不含 kvSep 的项忽略
     */
    public static Map<String, String> kvMap(String text, String itemSep, String kvSep) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String item : splitAndTrim(text, itemSep)) {
            // Only the first kvSep splits, so "a^b^c" maps "a" to "b^c"; idx > 0 also drops items
            // like "^x" whose key would be empty.
            int idx = item.indexOf(kvSep);
            if (idx > 0) {
                // A repeated key keeps its first position but takes the later value.
                map.put(item.substring(0, idx).trim(), item.substring(idx + kvSep.length()).trim());
            }
        }
        return map;
    }

    /**
     * 只保留前 maxLines 行（如异常堆栈），超出部分以 "..." 代替
     */
    public static String lessText(String text, int maxLines) {
        if (null == text || maxLines <= 0) {
            return text;
        }
        int idx = -1;
        // Finds the newline that ends line maxLines; with fewer newlines the whole text already
        // fits.
        for (int i = 0; i < maxLines; i++) {
            idx = text.indexOf('\n', idx + 1);
            if (idx < 0) {
                return text;
            }
        }
        // For example, lessText("a\nb\nc", 1) gives "a\n..."; when the last kept newline is the
        // final character, the text is returned whole.
        return idx == text.length() - 1 ? text : text.substring(0, idx + 1) + "...";
    }

    public static String newStringUtf8(byte[] bytes) {
        // Decodes as UTF-8 regardless of the platform charset; malformed bytes become replacement
        // characters.
        return null == bytes ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /** value 为空白时返回 fallback */
    public static String noneBlank(String value, String fallback) {
        return isBlank(value) ? fallback : value;
    }

    public static String noneNull(String value) {
        return null == value ? "" : value;
    }

    /**
     * 将 text 中出现的每个 map 的 key 按字面替换为对应的 value（null 值替换为空串）；map 为 null 时原样返回
     */
    public static String parseTemplateText(String text, Map<String, ?> map) {
        if (null == text || null == map || map.isEmpty()) {
            return text;
        }
        String result = text;
        // Keys apply one after another in the map's iteration order, so a value containing a later
        // key is replaced again; that order depends on the map passed in.
        for (Map.Entry<String, ?> e : map.entrySet()) {
            if (isNotEmpty(e.getKey())) {
                result = replace(result, e.getKey(), null == e.getValue() ? "" : String.valueOf(e.getValue()));
            }
        }
        return result;
    }

    /** 长度在 [minLength, maxLength] 之间的随机字母数字串 */
    public static String random(int minLength, int maxLength) {
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        // With minLength >= maxLength the length is exactly minLength; otherwise it is uniform
        // over the range, e.g. (4, 6) gives 4, 5 or 6.
        int length = minLength >= maxLength ? minLength : minLength + rnd.nextInt(maxLength - minLength + 1);
        // A negative length is clamped to zero, giving an empty string.
        char[] chars = new char[Math.max(0, length)];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = RANDOM_CHARS[rnd.nextInt(RANDOM_CHARS.length)];
        }
        return new String(chars);
    }

    public static String replace(String text, String search, String replacement) {
        // Null text, a null or empty search, or a null replacement leave text unchanged; otherwise
        // every literal occurrence is replaced.
        if (null == text || !isNotEmpty(search) || null == replacement) {
            return text;
        }
        return text.replace(search, replacement);
    }

    /** 按英文逗号或中文逗号分隔并去除各片段首尾空白，如 "1-电话，2-微信" => ["1-电话", "2-微信"]；空白片段忽略 */
    public static String[] split(String text) {
        // The full-width comma is turned into "," first, so both separators are handled in one
        // pass.
        return null == text ? EMPTY_ARRAY : splitAndTrim(text.replace("，", ","), ",");
    }

    /** 按字面分隔符分隔，空的片段忽略；text 为 null 时返回空数组 */
    public static String[] split(String text, String separator) {
        if (!isNotEmpty(text)) {
            return EMPTY_ARRAY;
        }
        if (!isNotEmpty(separator)) {
            // Without a separator the whole text is one piece, untrimmed.
            return new String[] {text};
        }
        List<String> list = new ArrayList<String>();
        int from = 0;
        int idx;
        while ((idx = text.indexOf(separator, from)) >= 0) {
            // idx > from skips empty pieces, so "a,,b" gives ["a", "b"] and ",a," gives ["a"].
            if (idx > from) {
                list.add(text.substring(from, idx));
            }
            // Skips the whole separator, so a multi-character one is not matched again inside
            // itself.
            from = idx + separator.length();
        }
        if (from < text.length()) {
            list.add(text.substring(from));
        }
        return list.toArray(EMPTY_ARRAY);
    }

    /** 按字面分隔符分隔并去除各片段首尾空白，空白片段忽略 */
    public static String[] splitAndTrim(String text, String separator) {
        List<String> list = new ArrayList<String>();
        for (String s : split(text, separator)) {
            // Whitespace-only pieces, like the middle of "a, ,b", are dropped.
            if (isNotBlank(s)) {
                list.add(s.trim());
            }
        }
        return list.toArray(EMPTY_ARRAY);
    }

    /** 逗号分隔的列表，如 "/a, /b/**" */
    public static String[] splitArrayString(String text) {
        return splitAndTrim(text, ",");
    }

    /** 第一个 separator 之后的部分；找不到时返回 "" */
    public static String substringAfter(String text, String separator) {
        if (!isNotEmpty(text) || null == separator) {
            return text;
        }
        // An empty separator matches at index 0, so substringAfter returns the whole text.
        int idx = text.indexOf(separator);
        return idx < 0 ? "" : text.substring(idx + separator.length());
    }

    /** 第一个 separator 之前的部分；找不到时返回原文 */
    public static String substringBefore(String text, String separator) {
        if (!isNotEmpty(text) || null == separator) {
            return text;
        }
        int idx = text.indexOf(separator);
        // With an empty separator idx is 0 and the result is "".
        return idx < 0 ? text : text.substring(0, idx);
    }

    /** 所有 open 与 close 之间的片段，如 ("a[1]b[2]", "[", "]") => ["1", "2"] */
    public static String[] substringsBetween(String text, String open, String close) {
        if (null == text || !isNotEmpty(open) || !isNotEmpty(close)) {
            return EMPTY_ARRAY;
        }
        List<String> list = new ArrayList<String>();
        int from = 0;
        while (true) {
            int start = text.indexOf(open, from);
            if (start < 0) {
                break;
            }
            // Content begins right after open; an open with no later close ends the search, and
            // its tail is not returned.
            start += open.length();
            int end = text.indexOf(close, start);
            if (end < 0) {
                break;
            }
            list.add(text.substring(start, end));
            // Resumes after close, so pieces never overlap and nesting is not tracked: "[a[b]]"
            // gives ["a[b"].
            from = end + close.length();
        }
        return list.toArray(EMPTY_ARRAY);
    }

    public static String uncapitalize(String text) {
        // A first character that is already lower-case, or is not a letter, leaves the text as it
        // was.
        if (!isNotEmpty(text) || Character.isLowerCase(text.charAt(0))) {
            return text;
        }
        return Character.toLowerCase(text.charAt(0)) + text.substring(1);
    }

}
