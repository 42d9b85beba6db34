/*
 * Runs a map of named Callables in parallel on a fork/join pool and returns a map from each key to
 * the result of its call. A map of two or more entries is split into one single-entry child task
 * per entry; the children are invoked together and their one-entry result maps are merged. A
 * single-entry map calls its Callable directly in the current worker. Any exception, including a
 * checked one from call(), is logged and rethrown wrapped in a RuntimeException.
 */
package com.github.welrarex.sword.core.concurrent.fork;

import com.github.welrarex.sword.core.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.RecursiveTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RecursiveTask 实现fork/join方式的并发执行并返回任务结果
 */
public class ForkJoinMultiTask extends RecursiveTask<Map<String, Object>> {
	
	private static final long serialVersionUID = 1L;

	private static final Logger log = LoggerFactory.getLogger(ForkJoinMultiTask.class);
	
	private Map<String, Callable> callableMap;
	
	public ForkJoinMultiTask(final Map<String, Callable> callableMap) {
		// Null or empty maps are rejected, so compute always finds a first entry.
		if (callableMap == null || callableMap.size() <= 0) {
			throw new IllegalArgumentException("callableMap不能为空");
		}
		this.callableMap = callableMap;
	}
	
	// 此方法内，都是拆分子任务的相关规则
	@Override
	protected Map<String, Object> compute() {
		Map<String, Object> result = new HashMap<>();
		try {
			if (log.isDebugEnabled()) {
				log.debug("线程" + Thread.currentThread() + "开启");
			}
			if (this.callableMap.size() == 1) { // 当前任务已经是最细粒度，无需继续拆分
				// With one entry, the iterator's first entry is the only one.
				Map.Entry<String, Callable> first = this.callableMap.entrySet().iterator().next();
				result.put(first.getKey(), first.getValue().call());
				if (log.isDebugEnabled()) {
					String message = Strings.format("线程{}执行完毕!!!", Thread.currentThread().getName());
					log.debug(message);
				}
			} else {
				List<ForkJoinMultiTask> tasks = new ArrayList<>();
				for (Map.Entry<String, Callable> entry : this.callableMap.entrySet()) {
					// Each child gets its own one-entry map; keys "a" and "b" give two children
					// returning {"a":ra} and {"b":rb}, merged into {"a":ra,"b":rb}.
					Map<String, Callable> map = new HashMap<>(1);
					map.put(entry.getKey(), entry.getValue());
					tasks.add(new ForkJoinMultiTask(map));
				}
				// 以线程方式执行子任务
				invokeAll(tasks);
				// 合并结果
				tasks.forEach(task -> {
					// Joining after invokeAll only collects results that are already complete; it
					// does no waiting.
					// Keys are unique in the source map, so putAll never overwrites one subtask's
					// result with another's.
					result.putAll(task.join());
				});
			}
			return result;
		} catch (Exception ex) {
			log.error("fork并发执行报错", ex);
			throw new RuntimeException("fork并发执行报错!", ex);
		}
	}

}
