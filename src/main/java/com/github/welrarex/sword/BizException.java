/*
 * Unchecked business exception that carries a numeric response code besides its message, so a
 * handler can turn it into a response status.
 */
package com.github.welrarex.sword;

import com.github.welrarex.sword.domain.MessageCode;
import com.github.welrarex.sword.domain.ResultDO;

/**
 * 业务异常，携带响应状态码；只有消息的异常使用 ResultDO.FAILURE_CODE
 */
public class BizException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int code;

	public BizException(String message) {
		super(message);
		this.code = ResultDO.FAILURE_CODE;
	}

	public BizException(String message, Throwable cause) {
		super(message, cause);
		this.code = ResultDO.FAILURE_CODE;
	}

	public BizException(MessageCode messageCode) {
		// Uses the MessageCode's own text as the exception message; a null messageCode throws
		// NullPointerException while the arguments are evaluated.
		this(messageCode, messageCode.getMessage());
	}

	public BizException(MessageCode messageCode, String message) {
		super(message);
		this.code = messageCode.getCode();
	}

	public int getCode() {
		return code;
	}

}
