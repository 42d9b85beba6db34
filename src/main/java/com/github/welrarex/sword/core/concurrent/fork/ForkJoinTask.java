/*
 * Runs a list of Callables in parallel on a fork/join pool and returns their results in the order
 * of the input list. A list of two or more is split into one single-element child per callable;
 * each child calls its callable and returns a one-element list. The parent invokes all children,
 * then joins them in creation order. Any exception is logged and rethrown wrapped in a
 * RuntimeException.
 */
package com.github.welrarex.sword.core.concurrent.fork;

import com.github.welrarex.sword.core.BizObjects;
import com.github.welrarex.sword.core.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.RecursiveTask;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RecursiveTask 实现fork/join方式的并发执行并返回任务结果
 */
public class ForkJoinTask<T> extends RecursiveTask<List<T>> {
	
	private static final long serialVersionUID = 1L;

	private static final Logger log = LoggerFactory.getLogger(ForkJoinTask.class);
	
	private List<Callable<T>> callables;
	
	public ForkJoinTask(final List<Callable<T>> callables) {
		// Empty input is rejected, so compute can always read element 0.
		if (BizObjects.isEmpty(callables)) {
			throw new IllegalArgumentException("callables不能为空");
		}
		this.callables = callables;
	}
	
	// 此方法内，都是拆分子任务的相关规则
	@Override
	protected List<T> compute() {
		List<T> result = new ArrayList<>();
		try {
			if (log.isDebugEnabled()) {
				log.debug("线程" + Thread.currentThread() + "开启");
			}
			if (this.callables.size() == 1) { // 当前任务已经是最细粒度，无需继续拆分
				result.add(this.callables.get(0).call());
				if (log.isDebugEnabled()) {
					String message = Strings.format("线程{}执行完毕!!!", Thread.currentThread().getName());
					log.debug(message);
				}
			} else {
				List<ForkJoinTask<T>> tasks = callables.stream()
						.map(callable -> {
							return new ForkJoinTask<>(Collections.singletonList(callable));
						})
						.collect(Collectors.toList());
				// 以线程方式执行子任务
				invokeAll(tasks);
				// 合并结果
				tasks.forEach(task -> {
					// Children are joined in input order, so [c1,c2,c3] yields [r1,r2,r3]
					// whichever finishes first.
					result.addAll(task.join());
				});
			}
			return result;
		} catch (Exception ex) {
			log.error("fork并发执行报错", ex);
			// Wrapping lets checked exceptions from call() escape compute, which cannot declare
			// them.
			throw new RuntimeException("fork并发执行报错!", ex);
		}
	}

}
