/*
 * Holds two Redis Lua scripts for a lock. The first sets KEYS[1] to ARGV[1] with a PEXPIRE of
 * ARGV[2] milliseconds only when the key does not exist, returning 1 or 0. The second deletes
 * KEYS[1] only when its value equals ARGV[1], and returns 0 otherwise.
 */
package com.github.welrarex.sword.cache.redis;

public abstract class RedisLuaScript {
	
	public static final String DISTRIBUTE_LOCK_LUASCRIPT = 
    		        "local key = KEYS[1];\n" + "local " +
	                "value = ARGV[1];\n" + "local expire_time = ARGV[2];\n" + "local is_exists = " +
	                "redis.call(\"EXISTS\", key);\n" + "if (is_exists==0) then\n" + "    " +
	                "redis.call(\"SET\", key, value);\n" + "    " + 
	                "redis.call(\"PEXPIRE\", key, expire_time);\n" +
	                "        return 1;\n" + "else\n" + "    " + "return 0;\n" + "end";
	public static final String RELEASE_LOCK_LUA_SCRIPT = "if redis.call('get', KEYS[1]) == "+
	                "ARGV[1]"+"then return redis.call('del', KEYS[1])"+"else return 0 end";

}
