package com.github.welrarex.sword.domain;

/**
 * 转换回调
 * @param <S> 输入参数类型
 * @param <T> 输出对象类型
 */
public interface ConvertCallback<S, T> {

	/**
	 * 输入[in]，输出[out]
	 * @param in
	 * @param out
	 */
	void apply(S in, T out);

}
