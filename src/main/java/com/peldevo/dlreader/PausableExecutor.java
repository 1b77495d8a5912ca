package com.peldevo.dlreader;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The executor of the RMSDK thread: every call into the SDK is submitted here
 * (see MondoApplication.submitRMSDKOperation).
 */
public class PausableExecutor extends ThreadPoolExecutor {

	public PausableExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}
}
