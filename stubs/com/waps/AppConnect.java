package com.waps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the points and offers service of an ad platform, which can't be reached here (see
 * README). It holds no balance: every points call answers, later on the main thread as a network
 * answer comes, that the service is not reachable, so the app keeps its local coin balance; the
 * offer, app list and feedback pages are not available.
 */
public class AppConnect {

	private static final String TAG = "AppConnect";
	private static final String UNREACHABLE = "points service not available here";
	private static AppConnect mInstance;

	public static AppConnect getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new AppConnect();
		}
		return mInstance;
	}

	public void getPoints(UpdatePointsNotifier notifier) {
		answerUnreachable(notifier);
	}

	public void spendPoints(int points, UpdatePointsNotifier notifier) {
		answerUnreachable(notifier);
	}

	private void answerUnreachable(final UpdatePointsNotifier notifier) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				notifier.getUpdatePointsFailed(UNREACHABLE);
			}
		});
	}

	public void showOffers(Context context) {
		Log.i(TAG, "offers: " + UNREACHABLE);
	}

	public void showMore(Context context) {
		Log.i(TAG, "more apps: " + UNREACHABLE);
	}

	public void showFeedback() {
		Log.i(TAG, "feedback: " + UNREACHABLE);
	}

	@Override
	public void finalize() {
	}
}
