/*
 * Wraps a ResultTask in a FutureTask so that, when the task finishes, its outcome goes back to the
 * same ResultTask. That outcome is a value, an interruption, an execution error or a cancellation,
 * and release follows in every case.
 */
package biz.rennefen.ads_sdk;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

final class CallbackFutureTask<T> extends FutureTask<T> {

    private final ResultTask<T> task;

    CallbackFutureTask(ResultTask<T> task) {
        super(task);
        this.task = task;
    }

    public static <T> FutureTask<T> create(ResultTask<T> task) {
        return new CallbackFutureTask<T>(task);
    }

    @Override
    protected void done() {
        super.done();

        if (task != null) {
            if (!isCancelled()) {
                try {
                    // get() does not block here, because done() runs only after the task has
                    // completed.
                    task.deliverResult(get());
                } catch (InterruptedException e) {
                    task.deliverInterrupted(e);
                } catch (ExecutionException e) {
                    task.handleExecutionError(e);
                }
            } else {
                task.deliverCancelled();
            }

            task.release();
        }
    }
}
