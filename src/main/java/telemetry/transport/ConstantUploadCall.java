/*
 * UploadCall with no I/O: execute returns the constructor's value every time, and cancel does
 * nothing.
 */
package telemetry.transport;

public final class ConstantUploadCall<T> implements UploadCall<T> {
    public final T value;

    public T execute() {
        return this.value;
    }

    public void cancel() {
    }

    public ConstantUploadCall(T value) {
        super();
        this.value = value;
    }
}
