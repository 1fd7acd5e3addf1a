/*
 * Generic handle whose execute yields a T, implemented by OkHttpUploadCall,
 * OkHttpUploadCallWithTimeout and ConstantUploadCall.
 */
package telemetry.transport;

public interface UploadCall<T> {

    public T execute();

    public void cancel();
}
