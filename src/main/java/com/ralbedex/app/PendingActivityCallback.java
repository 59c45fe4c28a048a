/*
 * Dispatches the native event on the activity held in Analytics.activity, and does nothing when
 * that field is null.
 */
package com.ralbedex.app;

public final class PendingActivityCallback implements Runnable {
  @Override
  public final void run() {
    MainActivity activity = Analytics.activity;
    if (activity != null) {
      activity.dispatchNativeEvent();
    }
  }
}
