/*
 * Deque with a fixed size limit that keeps items newest first. addNew pushes at the head and drops
 * from the tail once the limit is passed.
 */
package com.zenrera.indoorroute;

import java.util.concurrent.LinkedBlockingDeque;

public class FixedSizeQueue<T> extends LinkedBlockingDeque<T> {
	
	private int maxSize = 10;
	
	public FixedSizeQueue(int size) {
		super();
		if (size < 1) 
			throw new IllegalArgumentException("maxSize must be > 0");
		maxSize = size;
	}
	// Newest element goes to the head; the oldest is dropped from the tail
	public void addNew(T element) {
		this.addFirst(element);
		// Example with a limit of 3: holding C,B,A, adding D gives D,C,B.
		if (this.size() > maxSize) { 
			this.removeLast();
		}
	}
	
	public int getObjectEntries(T element) {
		int c = 0;
		
		for (T inner : this) {
			if (inner.equals(element)){
				c++;
			}
		}
		
		return c;
	}
	
	public int getMaxSize() {
		return this.maxSize;
	}
}
