package com.github.welrarex.sword.core.concurrent;

import com.github.welrarex.sword.core.concurrent.fork.ForkJoinAction;
import com.github.welrarex.sword.core.concurrent.fork.ForkJoinMultiTask;
import com.github.welrarex.sword.core.concurrent.fork.ForkJoinTask;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ForkJoinPool;

/**
 * ForkJoin 并发执行服务落地类
 */
public final class ForkJoinExecutor {
	
	/**
	 * 使用ForkJoin并发模式执行Runnable
	 * @param threadNums 并发线程数
	 * @param runnables Runnable集合
	 */
	public static void execVoid(int threadNums, List<Runnable> runnables) {
		// 创建一个线程池:
        ForkJoinPool pool = new ForkJoinPool(threadNums);
        // 提交可分解的ForkJoinTask:
        try {
            pool.invoke(new ForkJoinAction(runnables));
        } finally {
            // The pool is shut down whether or not a task throws.
            pool.shutdown();
        }
	}

	/**
	 * 使用ForkJoin并发模式执行Callable
	 * @param threadNums 并发线程数
	 * @param callables Callable集合
	 * @return 并发执行后的返回结果集合
	 */
	public static <T> List<T> exec(int threadNums, List<Callable<T>> callables) {
		
		// The constructor throws IllegalArgumentException for an empty list, before any pool is
		// created.
		ForkJoinTask<T> task = new ForkJoinTask<>(callables);
		// 创建一个线程池:
        ForkJoinPool pool = new ForkJoinPool(threadNums);
        // 提交可分解的ForkJoinTask:
        try {
            // Results come back in the same order as the callables list, because the task joins its
            // subtasks in list order.
            return pool.invoke(task);
        } finally {
            pool.shutdown();
        }
	}
	
	/**
	 * 使用ForkJoin并发模式并行执行多任务
	 * @param threadNums 并发线程数
	 * @param callableMap Callable集合
	 * @return 并发执行后的返回结果集合
	 */
	public static Map<String, Object> execMulti(int threadNums, Map<String, Callable> callableMap) {
		
		// Each map entry becomes its own subtask, and results are stored under the same key as
		// their Callable.
		ForkJoinMultiTask task = new ForkJoinMultiTask(callableMap);
		// 创建一个线程池:
        ForkJoinPool pool = new ForkJoinPool(threadNums);
        // 提交可分解的ForkJoinTask:
        try {
            // Results are collected into a HashMap, so keys come back in no fixed order.
            return pool.invoke(task);
        } finally {
            pool.shutdown();
        }
	}

}
