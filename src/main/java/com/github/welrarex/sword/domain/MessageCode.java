package com.github.welrarex.sword.domain;

/**
 * <p>
 * 响应状态码和消息封装,规定了一些通用的响应状态
 * 各个模块的业务Message可以直接继承本接口
 * (由于Java不支持enum继承,所以简单用interface来实现)
 * </p>
 */
public interface MessageCode {
	
	/** 响应状态码 */
	public int getCode();
	/** 响应描述 */
	public String getMessage();
	
	/**
	 * Implementations decide success on their own; the interface does not tie it to any code
	 * value.
	 */
	public boolean isSuccess();

}
