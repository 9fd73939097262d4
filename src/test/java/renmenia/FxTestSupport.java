package renmenia;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Starts the JavaFX toolkit once for the tests and runs code on its thread.
 */
public final class FxTestSupport {

	private FxTestSupport() {
	}

	public static void startFx() {
		try {
			// Throws IllegalStateException when the toolkit is already running.
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// another test class started it
		}
		// Keeps the toolkit alive after the tests hide every window.
		Platform.setImplicitExit(false);
	}

	/**
	 * Must not be called on the FX thread, or it waits until the 10 s timeout.
	 */
	public static <T> T onFx(Callable<T> task) throws Exception {
		FutureTask<T> future = new FutureTask<>(task);
		Platform.runLater(future);
		return future.get(10, TimeUnit.SECONDS);
	}
}
