package telemetry.transport;

/**
 * Implementations return failures as values. cancel may do nothing, as ConstantUploadCall shows.
 */
public interface UploadCall {

    public Object execute();

    public void cancel();
}
