package net.wellevo.lib.googleinappv3;

import android.content.Context;
import android.util.Log;

import net.wellevo.lib.PaymentMethod;

/**
 * Tells the monetization server about a transaction: prepare() once, then doOneStep() every
 * STEP_PAUSE milliseconds until it succeeds or TIMEOUT has passed, then onTimeout().
 */
public abstract class TransactionInfoGetter {
	static final long TIMEOUT = 60 * 1000;
	static final long STEP_PAUSE = 15 * 1000;

	private final Context context;
	private final String orderId;
	/** Calls queued for later start once the direct tries are over. */
	protected long startDelayForHttpTasks = TIMEOUT;

	public TransactionInfoGetter(Context context, String orderId) {
		this.context = context;
		this.orderId = orderId;
	}

	public Context getContext() {
		return context;
	}

	public void callHttpUntilTimeoutOrSuccess() {
		prepare();
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!doOneStep()) {
			if (System.currentTimeMillis() + STEP_PAUSE > end) {
				Log.w("MONETIZATION", "server was not informed in time about order " + orderId);
				onTimeout();
				return;
			}
			try {
				Thread.sleep(STEP_PAUSE);
			} catch (InterruptedException e) {
				onTimeout();
				return;
			}
		}
	}

	protected abstract void prepare();

	/**
	 * @return true when the server has been informed
	 */
	protected abstract boolean doOneStep();

	protected abstract void onTimeout();

	public abstract Class getClassToNotify();

	public abstract PaymentMethod getPaymentMethod();
}
