/*
 * Runs a generate-and-check loop on an executor taken from the injected factory, so subclasses
 * supply only candidate generation and a uniqueness test. getUniqueNumber submits a task that
 * alternates getNumberImpl and isNumberUnique until a candidate passes, and delivers it through a
 * ListenableFuture. The factory must be set before the first call. maximumAttempts can cap the
 * loop.
 */
package com.selvirio.common.ung;

import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.common.executorservice.ListeningScheduledExecutorServiceFactory;
import com.selvirio.objectbase.AbstractLoggingObject;

import java.util.concurrent.Callable;

public abstract class AbstractUniqueNumberGeneratorImpl<N extends Number>
		extends AbstractLoggingObject implements UniqueNumberGenerator<N> {
	private ListeningScheduledExecutorServiceFactory listeningScheduledExecutorServiceFactory;

	public ListeningScheduledExecutorServiceFactory getListeningScheduledExecutorServiceFactory() {
		return listeningScheduledExecutorServiceFactory;
	}

	public void setListeningScheduledExecutorServiceFactory(
			ListeningScheduledExecutorServiceFactory listeningScheduledExecutorServiceFactory) {
		this.listeningScheduledExecutorServiceFactory = listeningScheduledExecutorServiceFactory;
	}

	/*
	 * A number generated from this method must attain uniqueness to be returned
	 * by the abstracted #getUniqueNumber method
	 */
	protected abstract N getNumberImpl();

	/*
	 * Check if a number is unique according to this implementation's rules
	 */
	protected abstract boolean isNumberUnique(N number);

	/**
	 * Zero or any negative value, including this default, leaves retries unbounded; only a
	 * positive value caps them.
	 */
	private int maximumAttempts = -1;

	public int getMaximumAttempts() {
		return maximumAttempts;
	}

	public void setMaximumAttempts(int maximumAttempts) {
		this.maximumAttempts = maximumAttempts;
	}

	@Override
	public ListenableFuture<N> getUniqueNumber() {
		// The executor is fetched from the factory on every call, so a null factory fails here in
		// the caller's thread; otherwise the future is returned at once and generation runs
		// asynchronously.
		return getListeningScheduledExecutorServiceFactory()
				.getListeningScheduledExecutorService()
				.submit(new Callable<N>() {
					@Override
					public N call() throws Exception {

						if (getLog().isTraceEnabled()) {
							getLog().trace("Generating unique number");
						}

						int attemptNumber = 0;

						N num = null;
						while (num == null) {

							num = getNumberImpl();
							if (getLog().isTraceEnabled()) {
								getLog().trace(
										"Generated number " + num
												+ ", checking uniqueness");
							}

							/*
							 * if not unique, null number and reiterate
							 */
							if (!isNumberUnique(num)) {
								if (getLog().isTraceEnabled()) {
									getLog().trace(
											"Number is not unique, trying again");
								}
								// Clearing num is what keeps the while loop running for another
								// candidate.
								num = null;
							}

							// The counter rises after the uniqueness check, so with a cap of 3 and
							// three rejected candidates, the third pass breaks with num still null
							// and the future completes with null.
							if ((++attemptNumber) >= getMaximumAttempts()
									&& getMaximumAttempts() > 0) {
								if (getLog().isTraceEnabled()) {
									getLog().trace(
											"Reached maximum attempts of: "
													+ getMaximumAttempts());
								}
								break;
							}
						}
						return num;
					}
				});
	}
}
