/*
 * Hands out integer IDs from one atomic counter shared by the whole process, starting at 1.
 */
package com.lanrilor.iiot.apps.messagetransfer.common;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * @Description: id生成器
 */
public class UniqueIdGenerator {

	private static final AtomicInteger counter = new AtomicInteger();

	public static int getId() {
		return counter.incrementAndGet();
	}

}
