package com.github.welrarex.sword.core.concurrent;

import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 多线程执行工具类
 */
public final class MultiThreadExecutor {
	
	private static final Logger log = LoggerFactory.getLogger(MultiThreadExecutor.class);
	
	/**
	 * 并发执行任务，各线程任务无序启动
	 * 
	 * @param runnable 待并发的执行任务
	 * @param threadNum 启动多少个线程
	 */
	public static void executeAsDesorden(Runnable runnable, int threadNum) {
		
		// A threadNum of 0 starts nothing and returns at once, and a negative value makes this
		// array allocation throw.
		Thread[] outOfOrderThreads = new Thread[threadNum];
		
		for (int i = 0; i < threadNum; i++) {
			outOfOrderThreads[i] = new Thread(runnable);
			outOfOrderThreads[i].start();
		}
		// 主线程等待并发线程执行完毕终止
		for (int i = 0; i < threadNum; i++) {
			try {
				// An interrupt while waiting is logged and kept on the calling thread, so the
				// caller sees it; the thread being waited on keeps running.
				outOfOrderThreads[i].join();
			} catch (InterruptedException e) {
				log.error("MultiThreadExecutor#executeAsDesorden", e);
				Thread.currentThread().interrupt();
			}
		}
	}
	
	/**
	 * 并发执行任务，各线程任务同时执行
	 * @param runnable 待并发的执行任务
	 * @param threadNum 启动多少个线程
	 */
	public static void executeAtSameTime(Runnable runnable, int threadNum) {
		
		// Unlike executeAsDesorden, threadNum must be at least 1, since the CyclicBarrier
		// constructor rejects zero or negative parties.
		Thread[] sameTimeThreads = new Thread[threadNum];
		
		// The barrier opens only when all threadNum threads have reached await, so no runnable
		// starts before the last thread is started.
		final CyclicBarrier cyclicBarrier = new CyclicBarrier(threadNum);
		
		for (int i = 0; i < threadNum; i++) {
			sameTimeThreads[i] = new Thread(() -> {
				try {
					// 等待 CyclicBarrier 释放所有的线程
					cyclicBarrier.await();
				} catch (InterruptedException | BrokenBarrierException e) {
					// If the wait is interrupted or the barrier breaks, the runnable still runs;
					// it just loses the common start.
					log.error("MultiThreadExecutor#executeAtSameTime", e);
				}
				runnable.run();
			});
			sameTimeThreads[i].start();
		}
		// 主线程等待并发线程执行完毕终止
		for (int i = 0; i < threadNum; i++) {
			try {
				sameTimeThreads[i].join();
			} catch (InterruptedException e) {
				log.error("MultiThreadExecutor#executeAtSameTime", e);
				Thread.currentThread().interrupt();
			}
		}
	}
	
}
