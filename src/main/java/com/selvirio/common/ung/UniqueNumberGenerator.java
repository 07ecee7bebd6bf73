package com.selvirio.common.ung;

import com.google.common.util.concurrent.ListenableFuture;

/*
 * The UniqueNumberGenerator does just what it says. It allows an object implementing this interface
 * to generate a unique number in accordance with a predefined implementation
 */
public interface UniqueNumberGenerator<N extends Number> {
	/**
	 * The number is produced asynchronously, and callers receive it through the returned future.
	 */
	public ListenableFuture<N> getUniqueNumber();
}
