/*
 * Builds Springfox predicates that keep request handlers by the package of their declaring class.
 * The test is either a plain prefix or a pattern with one wildcard in the middle.
 */
package com.github.welrarex.sword.util;

import com.github.welrarex.sword.core.Strings;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import org.springframework.util.ClassUtils;

import springfox.documentation.RequestHandler;

/**
 * @desc Swagger 过滤器增强
 * 
 */
public class SwaggerRequestHandlerSelectors {

	public static Predicate<RequestHandler> basePackage(final String basePackage) {
		// Handlers without a declaring class are kept.
		return input -> declaringClass(input).map(handlerPackage(basePackage)).orElse(true);
	}
	
	public static Predicate<RequestHandler> matchPackage(final String regexPackage) {
		return input -> declaringClass(input).map(handlerRegexPackage(regexPackage)).orElse(true);
	}
	
	private static Optional<? extends Class<?>> declaringClass(RequestHandler input) {
		return Optional.ofNullable(input.declaringClass());
	}

	private static Function<Class<?>, Boolean> handlerPackage(final String basePackage) {
		return input -> 
			ClassUtils.getPackageName(input).startsWith(basePackage);
	}
	
	/**
	 * 支持以 ".*." 或 ".**." 作为中间通配的包名匹配
	 */
	private static Function<Class<?>, Boolean> handlerRegexPackage(final String regexPackage) {
		return input -> {
			String packageName = ClassUtils.getPackageName(input);
			boolean matched = packageName.startsWith(regexPackage);
			if(matched){
				return true;
			}else{
				if(regexPackage.contains(".*.")){
					String before = Strings.substringBefore(regexPackage, ".*.");
					String after = Strings.substringAfter(regexPackage, ".*.");
					int index = regexPackage.indexOf(".*.");
					// index is where the wildcard starts in the pattern: for com.x.*.web it is 5,
					// so com.x.order.web passes because .web occurs at 11, while com.x.web fails
					// with .web at 5.
					return packageName.startsWith(before) && packageName.indexOf("."+after) > index;
				}else if(regexPackage.contains(".**.")){
					String before = Strings.substringBefore(regexPackage, ".**.");
					String after = Strings.substringAfter(regexPackage, ".**.");
					int index = regexPackage.indexOf(".**.");
					// This is the same test as the single-star form, so both wildcards span any
					// number of segments.
					return packageName.startsWith(before) && packageName.indexOf("."+after) > index;
				}
				return false;
			}
		};
	}
	
	
	public static void main(String[] args) {
		String regex = "com.github.welrarex.**.web";
		
		// Prints -1, since the sample pattern holds only the double-star form.
		System.out.println(regex.indexOf(".*."));
		
		System.out.println(Strings.substringAfter(regex, ".**."));
	}
	
}
