package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Runs a pending action around an interstitial; getState picks whether it runs before show, after
 * show, on dismiss or on finish.
 */
public abstract class InterstitialHelperBase {

	private Runnable pendingAction;

	boolean enabled = true;

	static boolean adReady;

	// Set while waiting for the player to pause; the item it paused on.
	static boolean waitingForPause;
	static AudioItem pendingItem;

	static Context appContext;

	// Receiver for audio player state changes
	private static AudioServiceReceiver receiver;


	public final boolean show(Activity context, Runnable pendingAction) {
		// Overwrites any earlier action that had not run yet.
		this.pendingAction = pendingAction;

		// Run the action before showing the ad, if so configured, and refresh the ad manager.
		if (getState() == InterstitialState.RUN_BEFORE_SHOW) {
			runPendingAction();
			AdManager.refresh();
		}

		boolean result = tryShow(context);

		// If no ad was shown, or the action runs right after showing, run it and refresh the ad manager.
		if (!result || getState() == InterstitialState.RUN_AFTER_SHOW) {
			runPendingAction();
			AdManager.refresh();
		}
		return result;
	}

	protected void onAdStarted(Activity activity) {
		// To be implemented by subclasses
	}

	protected final void onAdDismissed() {
		// If the action waits for the dismissal, run it; then refresh the ad manager.
		if (getState() == InterstitialState.RUN_ON_DISMISS) {
			runPendingAction();
		}
		AdManager.refresh();
	}

	protected final void finishAd() {
		// If the action waits for the ad to finish, run it; then refresh the ad manager.
		if (getState() == InterstitialState.RUN_ON_FINISH || getState() == InterstitialState.RUN_ON_DISMISS) {
			runPendingAction();
		}
		AdManager.refresh();
	}

	private void runPendingAction() {
		if (pendingAction != null) {
			// The action is cleared after running, so a call that throws leaves it pending.
			pendingAction.run();
			pendingAction = null;
		}
	}

	// These methods are to be implemented by subclasses
	protected abstract int getState();
	protected abstract boolean isLoaded();
	protected abstract boolean canShowAd(Activity activity);
	protected abstract boolean tryShow(Activity activity);

	public static class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}

			String action = intent.getAction();
			if (action != null) {
				if ("com.talvatix.lagu.vinna.panduwinata.terbaik.free.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.STATE");
					// valueOf throws if the extra is missing or names an unknown state.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state) {
						// When the player pauses while we are waiting for it, keep its current item.
						case Paused:
							if (waitingForPause) {
								pendingItem = intent.getParcelableExtra("com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.CURRENT_ITEM");
								waitingForPause = false;
							}
							break;
					}
				}
			}
		}
	}

	static void registerReceiver(Context context) {
		// Only one receiver is registered at a time; repeated calls do nothing.
		if (receiver == null) {
			IntentFilter filter = new IntentFilter("com.talvatix.lagu.vinna.panduwinata.terbaik.free.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			receiver = new AudioServiceReceiver();
			context.registerReceiver(receiver, filter);
		}
	}

	static void unregisterReceiver(Context context) {
		// Unregister the player state receiver
		if (receiver != null) {
			try {
				context.unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			// Cleared even if unregistering failed, so a later registerReceiver registers again.
			receiver = null;
		}
	}


}
