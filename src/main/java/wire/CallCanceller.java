/*
 * A Function1 callback that cancels the held OkHttp call whatever argument it gets, then returns
 * Unit.
 */
package wire;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import okhttp3.Call;

public final class CallCanceller implements Function1 {
	public final Call call;

	public CallCanceller(Call call) {
		this.call = call;
	}

	@Override
	public Object invoke(Object cause) {
		this.call.cancel();
		return Unit.INSTANCE;
	}
}
