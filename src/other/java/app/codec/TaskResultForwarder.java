package app.codec;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Map;
import java.util.concurrent.CancellationException;

// Forwards a task's outcome to the wrapped TaskCompletionSource.
public final class TaskResultForwarder implements OnSuccessListener,
        OnFailureListener, Continuation {

    /**
     * A TaskCompletionSource accepts only one outcome, so a second setResult or setException on
     * this source throws.
     */
    public final TaskCompletionSource source;

    public TaskResultForwarder(TaskCompletionSource source) {
        this.source = source;
    }

    @Override
    public void onFailure(Exception exception) {
        source.setException(exception);
    }

    @Override
    public void onSuccess(Object result) {
        // This is only for tasks whose result is a Map. Any other result type throws
        // ClassCastException here.
        source.setResult((Map) result);
    }

    @Override
    public Object then(Task task) {
        // A canceled task is not successful, so it takes the failure branch; it carries no
        // exception, so a CancellationException stands for it.
        if (task.isSuccessful()) {
            source.setResult(task.getResult());
        } else {
            Exception exception = task.getException();
            source.setException(exception != null ? exception : new CancellationException("Task was canceled"));
        }
        return null;
    }
}
