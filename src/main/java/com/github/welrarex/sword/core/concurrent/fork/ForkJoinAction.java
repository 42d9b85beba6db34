/*
 * Runs a list of Runnables on a fork/join pool by turning a list of two or more into one child
 * action per element and invoking them all together. A child holds exactly one runnable and runs
 * it directly in its worker thread, so the split is only ever one level deep. An exception from a
 * runnable is logged and rethrown wrapped in a RuntimeException, so the pool's invoke call fails.
 */
package com.github.welrarex.sword.core.concurrent.fork;

import com.github.welrarex.sword.core.BizObjects;
import com.github.welrarex.sword.core.Strings;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.RecursiveAction;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RecursiveAction 实现fork/join方式的并发执行Runnable
 */
public class ForkJoinAction extends RecursiveAction {
	
	private static final long serialVersionUID = 1L;

	private static final Logger log = LoggerFactory.getLogger(ForkJoinAction.class);
	
	private List<Runnable> runnables;
	
	public ForkJoinAction(final List<Runnable> runnables) {
		// Input that BizObjects.isEmpty reports as empty is rejected here, so compute can always
		// read element 0.
		if (BizObjects.isEmpty(runnables)) {
			throw new IllegalArgumentException("runnables不能为空");
		}
		this.runnables = runnables;
	}
	
	// 此方法内，都是拆分子任务的相关规则
	@Override
    protected void compute() {
		try {
			if (log.isDebugEnabled()) {
				log.debug("线程" + Thread.currentThread() + "开启");
			}
			if (this.runnables.size() == 1) { // 当前任务已经是最细粒度，无需继续拆分
				this.runnables.get(0).run();
				if (log.isDebugEnabled()) {
					String message = Strings.format("线程{}执行完毕!!!", Thread.currentThread().getName());
					log.debug(message);
				}
            } else {
            	// 进行任务拆分,拆成小任务
    			List<ForkJoinAction> actions = runnables.stream()
    					.map(runnable -> {
    						// Three runnables give three children, each taking the size-one
    						// branch, with no deeper recursion.
    						return new ForkJoinAction(Collections.singletonList(runnable));
    					})
    					.collect(Collectors.toList());
            	// 以线程方式执行子任务
            	invokeAll(actions);
            }
		} catch(Exception ex) {
			log.error("fork并发执行报错", ex);
			// Wrapping lets checked exceptions escape compute, which declares none.
			throw new RuntimeException("fork并发执行报错!", ex);
		}
    }

}
