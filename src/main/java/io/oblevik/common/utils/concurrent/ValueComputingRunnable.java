package io.oblevik.common.utils.concurrent;

import java.util.function.Supplier;

import lombok.Getter;

/**
 * Simple class for converting a computation that returns a value into a Runnable
 * @param <R> type of the value produced by the computation
 */
public class ValueComputingRunnable<R> implements Runnable{
	
	@Getter
	private R result;
	private Supplier<R> computation;
	
	public ValueComputingRunnable(Supplier<R> computation) {
		this.computation = computation;
	}

	@Override
	public final void run() {
		// result is null until run() finishes. Each run recomputes the value and overwrites the
		// previous one.
		result = computation.get();
	}
	
}
