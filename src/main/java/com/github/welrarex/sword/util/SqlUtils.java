/*
 * Screens request parameters for SQL keywords and related fragments, and lists slow-SQL records
 * kept in Redis. isInject combines a whole-word keyword regex with a case-insensitive substring
 * list, checked on both the raw and the URL-decoded value. isMapParamInject walks nested maps and
 * collections and reports the first string that isInject flags. listAppSlowSqlDetails does not use
 * the checks.
 */
package com.github.welrarex.sword.util;

import com.github.welrarex.sword.core.Collections;
import com.github.welrarex.sword.core.Entry;
import com.github.welrarex.sword.core.Maps;
import com.github.welrarex.sword.core.Strings;
import com.github.welrarex.toolbox.ToolBox;
import com.github.welrarex.toolbox.cache.redis.RedisKeys;
import com.github.welrarex.toolbox.cache.redis.RedisStore;
import com.github.welrarex.toolbox.utils.ThreadLocalDateFormatter;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Tuple;

/**
 * SQL注入逻辑检测
 * 
 */
public class SqlUtils {
	
	/**
     * SQL注入过滤正则
     */
    private static final String SQL_REGX = ".*(\\b(select|update|and|or|delete|insert|trancate|char|into"
            + "|substr|ascii|declare|exec|count|master|drop|execute)\\b).*";
    
    /**
     * Some entries carry their own spaces, so the and entry hits only when spaces surround it,
     * while the quote and exec entries hit anywhere in the value.
     */
    private static String INJ_STR = "'| and |exec|insert |select |delete |update | count| chr|" + 
    		" mid|master|truncate|char|declare| or | eval|mstshash=Administr" + 
    		"|\\x03\\x00\\x00|\\x12\\x01\\x00|\\x16\\x03\\x01\\x00";
    
    private static String[] INJ_ARRAY = Strings.split(INJ_STR, "|");
    
    /**
     * 判断是否存在SQL注入（使用正则表达式检测）
     *
     * @param param 待验证参数
     */
    public static boolean isInject(String param) {
    	if(Strings.isBlank(param)) {
    		return false;
    	}
    	String decode = WebUtil.urldecode(param);
    	// The regex is case-sensitive and needs whole words: 1 or 1=1 matches on or, order does
    	// not, and SELECT is left to the substring list. The decoded form is checked only against
    	// that list.
    	return param.matches(SQL_REGX) 
    			|| Strings.containsAnyIgnoreCase(param, INJ_ARRAY) 
    			|| Strings.containsAnyIgnoreCase(decode, INJ_ARRAY);
    }

    /**
     * 是否存在 SQL 注入隐患, true = 有威胁，false 较为安全
     */
    public static Entry<Boolean, String> isMapParamInject(Map<String, Object> sqlKvMap) {
        // An empty map reports false with an empty string, and so does a map holding only nulls,
        // numbers or other non-string values.
        if (Maps.isEmpty(sqlKvMap)) {
            return Entry.create(false, "");
        }

        for (Object value : sqlKvMap.values()) {
            if (null == value) {
                continue;
            }
            if (value instanceof Map<?, ?>) {
                /* 递归验证 */
                Map<String, Object> insideMap = (Map<String, Object>) value;
                // A threat inside the nested map is returned at once; otherwise the later values
                // are still checked.
                Entry<Boolean, String> inside = isMapParamInject(insideMap);
                if (inside.getKey()) return inside;
            } else if (value instanceof Collection<?>) {
                Collection<?> insideList = (Collection<?>) value;
                List<?> objects = Lists.newArrayList(insideList);
                // Only map and string elements are examined; elements of other types are skipped.
                for(Object obj : objects){
                    if(obj instanceof Map<?, ?>){
                        // As for nested maps, only a threat ends the search.
                        Entry<Boolean, String> inside = isMapParamInject((Map<String, Object>)obj);
                        if (inside.getKey()) return inside;
                    }
                    if(obj instanceof String && isInject((String) obj)){
                        return Entry.create(true, obj.toString());
                    }
                }

            } else if (value instanceof String && isInject((String) value)) {
                return Entry.create(true, value.toString());
            }

        }

        return Entry.create(false, "");
    }

    
    @SuppressWarnings("unchecked")
	public static List<Map<String, Object>> listAppSlowSqlDetails(){
		List<Map<String, Object>> list = Lists.newArrayList();
		RedisStore store = RedisStore.defaultPublic();
		if(null == store || !store.isReady()){
			return list;
		}
		// Scores in this sorted set are millisecond timestamps; the range runs from 0 to 100 ms
		// past now.
		String slowSqlKey = RedisKeys.custom("monitor").end("slow_sql").build();
		try {
			Set<Tuple> set = store.zrangeByScoreWithScores(slowSqlKey, 0D,
					(double) (ToolBox.Numbers.getTimestampMsLong()+100l));
			if (Collections.isNotEmpty(set)) {
				set.forEach((t) -> {
					// The double score is truncated to whole milliseconds, then formatted into the
					// added 触发时间 entry.
					long timestampMs = new BigDecimal(t.getScore()).longValue();
					Date scoreDate = ThreadLocalDateFormatter.parseNumericTimestampMs(String.valueOf(timestampMs));
					Map<String, Object> map = JSONStringUtil.toMap(t.getElement());
					// Elements whose JSON does not yield a map are dropped.
					if(null != map){
						map.put("触发时间", ThreadLocalDateFormatter.numericTimestampMsFormat(scoreDate));
						list.add(map);
					}
				});
			}
		} catch (Throwable e) {
			// ignore
		}
		// A failure, even partway through the loop, returns the records gathered so far rather
		// than throwing.
		return list;
	}
}
