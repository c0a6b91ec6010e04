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

        final ResultTask<T> task = this.task;
        if (task != null) {
            if (!isCancelled()) {
                try {
                    final T result = get();
                    this.task.deliverResult(result);
                } catch (InterruptedException e) {
                    this.task.deliverInterrupted(e);
                } catch (ExecutionException e) {
                    this.task.handleExecutionError(e);
                }
            } else {
                this.task.runTask();
            }

            task.release();
        }
    }
}
