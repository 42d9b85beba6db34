package com.github.welrarex.sword.web.filter.wsf;

public class WsfInitParams {
	
	
	/**
	 * xss filter enabled switch key
	 */
	public static final String SWICH_KEY_XSS_FILTER = "xssFilterEnabled";
	
	/**
	 * sql filter enabled switch key
	 */
	public static final String SWICH_KEY_SQL_FILTER = "sqlFilterEnabled";

	/**
	 * split char
	 */
	public static final String SKIP_URLS_SPLIT_CHAR = ",";
	
	/**
	 * do not filter these urls
	 * eg: /goods/list,/account/list
	 * use "," to split multiple urls
	 */
	public static final String WSF_SKIP_URLS = "skipUrls";
	
	
	/**
	 * Property names for the same switches and skip lists; unlike the single skipUrls init
	 * parameter, XSS and SQL each have their own skip-url list.
	 */
	public static final String XSS_CONF_ENABLED 	  = "system.configs.security.xss-enabled";
	public static final String SQL_CONF_ENABLED 	  = "system.configs.security.sql-enabled";
	public static final String XSS_CONF_SKIP_URLS     = "system.configs.security.xss-skip-urls";
	public static final String SQL_CONF_SKIP_URLS     = "system.configs.security.sql-skip-urls";
	
}
