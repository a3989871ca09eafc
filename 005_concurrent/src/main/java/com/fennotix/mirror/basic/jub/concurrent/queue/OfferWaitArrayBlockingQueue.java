/*
 * Makes offer wait for free capacity instead of returning false when the queue is full. A caller
 * such as ThreadPoolExecutor therefore blocks rather than adding threads or rejecting.
 */
package com.fennotix.mirror.basic.jub.concurrent.queue;

import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * @Description offer方法改为阻塞式放入队列
 */
public class OfferWaitArrayBlockingQueue<E> extends ArrayBlockingQueue<E> {
	
	public OfferWaitArrayBlockingQueue(int capacity) {
		super(capacity);
	}
	
	public OfferWaitArrayBlockingQueue(int capacity, boolean fair) {
		super(capacity, fair);
	}
	
	public OfferWaitArrayBlockingQueue(int capacity, boolean fair, Collection c) {
		super(capacity, fair, c);
	}

	@Override
	public boolean offer(E e) {
		if (e == null) {
			throw new IllegalArgumentException("offer null");
		}
		try {
			super.put(e);
		} catch (InterruptedException interruptedException) {
			// Restores the interrupt flag; returning false tells the caller the element was not
			// queued.
			Thread.currentThread().interrupt();
			return false;
		}
		return true;
	}
}
