package com.github.welrarex.sword.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 方法结果缓存注解（本地或三方缓存方案），结合Caffeine实现
 *
 *
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Cache {

    /**
     * 内存级缓存默认设置为1分钟有效
     * @return
     */
    long expireAfterWrite() default -1;

    /**
     * 命名空间，用于区分命名的key
     * @return
     */
    String namespace() default "default";

    /**
     * 缓存的key值模板 众多缓存参数当中的其中一个
     * 参数列表内容将以[#参数变量名称]的格式在模板中对应
     *
     * 以下为一种参数缓存key的常用做法:
     * eg:
     *         @Cache(keyPattern = "user_#pageNo_#pageSize")
     *         public TransMchInfoList findAll() {
     *            return new TransMchInfoList();
     *         }
     *
     * @return
     */
    String keyPattern() default "";

    /**
     * 是否每天固定时间刷新一次
     * @return
     */
    boolean refreshEveryday() default false;
    
    /**
     * 是否开启下一级缓存
     * @return
     */
    boolean forceNew() default false;

    /**
     * 是否广播
     * @return
     */
    boolean broadcast() default true;


}
