package telemetry.transport;

/**
 * Returns a preset outcome without any network call. cancel has nothing to stop.
 */
public final class ConstantUploadCall implements UploadCall {
    public final Object value;

    public Object execute() {
        return this.value;
    }

    public void cancel() {
    }

    public ConstantUploadCall(Object value) {
        super();
        this.value = value;
    }
}
