package de.velribex.pam.gui.viewmodels.tooling;

import de.velribex.pam.Utils;

import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PamEventThread {

    private static final Logger LOGGER = Utils.getLogger(PamEventThread.class);

    private final EventQueue awtEventQueue;

    public static PamEventThread makeFromToolkit() {
        return new PamEventThread(Toolkit.getDefaultToolkit().getSystemEventQueue());
    }

    private PamEventThread(EventQueue awtEventQueue) {
        this.awtEventQueue = awtEventQueue;
    }

    public void invokeLater(Runnable r) {
        // Always posts to the system queue via the static method, not to awtEventQueue.
        EventQueue.invokeLater(r);
    }

    /**
     * Blocks until r has run. Exceptions from r and interrupts are only logged, and the interrupt
     * flag is restored. Calling this on the event thread throws an Error.
     */
    public void tryInvokeAndWait(Runnable r) {
        try {
            EventQueue.invokeAndWait(r);
        } catch (InvocationTargetException e) {
            LOGGER.log(Level.WARNING, "The runnable threw an exception on the event thread.", e);
        } catch (InterruptedException e) {
            LOGGER.log(Level.WARNING, "Thread was interrupted.", e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Flush the {@code awtEventQueue} until the passed future is done.
     * <p>
     *     NB: If the <b>awtEventQueue</b> isn't processing any events while waiting, this will freeze PAM
     * </p>
     * @param future The future to wait for
     * @throws CompletionException If the awaited future throws
     * @param <T> The return type of the future
     * @return The value of the awaited future
     */
    public <T> T await(CompletableFuture<T> future) throws CompletionException {
        final SecondaryLoop secondaryLoop = awtEventQueue.createSecondaryLoop();
        // Exit is triggered on success, failure and cancellation alike, from whichever thread
        // completes the future.
        future.handle((o, e1) -> {
            secondaryLoop.exit();
            return null;
        });

        // On the event thread this keeps dispatching events while blocking. That is how handlers
        // queued earlier get to run.
        secondaryLoop.enter();
        assert future.isDone();

        try {
            // The future is done, so get does not block. A failure arrives wrapped twice: a
            // CompletionException around an ExecutionException.
            return future.get();
        } catch (InterruptedException | ExecutionException | CancellationException e) {
            LOGGER.log(Level.WARNING, "An awaited future threw an exception!", e);
            throw new CompletionException(e);
        }
    }

    /**
     * Returns a consumer that passes each value to {@code consumer} later on the <b>event thread</b>
     */
    public <T> Consumer<T> consumingLater(Consumer<T> consumer) {
        // The value is captured now and each call posts its own task, so values arrive in call
        // order.
        return (t) -> this.invokeLater(() -> consumer.accept(t));
    }

    /**
     * Starts the {@code supplier} on the event thread. Returns a future for retrieving the value
     *
     * @param supplier The supplier to run on the event thread
     * @return A future completed with the supplied value or with the thrown exception
     * @param <T> The type of the supplied value
     */
    public <T> CompletableFuture<T> supplyLater(Supplier<T> supplier) {
        final CompletableFuture<T> result = new CompletableFuture<>();
        this.invokeLater(() -> {
            try {
                // Every Throwable, including Errors, goes into the future instead of reaching the
                // event thread.
                result.complete(supplier.get());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result;
    }

    /**
     * Returns a future for the same result as {@code f} that is completed on the event thread,
     * so that dependent non-async stages run on the event thread.
     *
     * @param f A future completed somewhere
     * @return A future for the same data, completed on the event thread
     * @param <T> The result type of the future
     */
    public <T> CompletableFuture<T> onEventThread(CompletableFuture<T> f) {
        // handle sees success and failure alike. returnOrRethrow re-raises a failure inside
        // supplyLater, so the result fails on the event thread too. thenCompose flattens the
        // nested future.
        return f
            .handle((t, throwable) -> supplyLater(() -> Utils.returnOrRethrow(t, throwable)))
            .thenCompose(Function.identity());
    }

    public <T> CompletableFuture<T> composeLater(Supplier<CompletableFuture<T>> supplier) {
        // Only the supplier runs on the event thread. The inner future may complete anywhere.
        return supplyLater(supplier).thenCompose(Function.identity());
    }

}
