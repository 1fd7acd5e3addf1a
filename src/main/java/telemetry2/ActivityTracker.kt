/*
 * Keeps the monitor's sets of started and resumed activities in step with the activity lifecycle,
 * and clears its pending reset, background and idle flags as activities come and go. Every
 * callback except save-instance-state runs under the monitor's activityLock. Each one updates the
 * sets and flags and then calls NetworkMonitor.publish while still holding the lock, so code using
 * the same lock sees the sets and flags change together.
 */
package telemetry2

import android.app.Activity
import android.app.Application
import android.os.Bundle

internal class ActivityTracker(val monitor: NetworkMonitor) : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        synchronized(monitor.activityLock) {
            // A pending reset is honored only by create, start and resume, which clear it along
            // with the background and idle flags; destroy, pause and stop just drop the reset
            // flag.
            if (monitor.resetPending) {
                monitor.resetPending = false
                monitor.backgroundPending = false
                monitor.idlePending = false
            }
            NetworkMonitor.publish(monitor)
        }
    }
    override fun onActivityDestroyed(activity: Activity) {
        synchronized(monitor.activityLock) {
            monitor.resetPending = false
            // The non-short-circuit or removes the activity from both sets; the flags are cleared
            // only when it was in neither set, for example when destroying an activity that was
            // never started.
            if (!(monitor.startedActivities.remove(activity) or
                    monitor.resumedActivities.remove(activity))
            ) {
                monitor.backgroundPending = false
                monitor.idlePending = false
            }
            NetworkMonitor.publish(monitor)
        }
    }
    override fun onActivityPaused(activity: Activity) {
        synchronized(monitor.activityLock) {
            monitor.resetPending = false
            val wasResumed = monitor.resumedActivities.remove(activity)
            // Pausing an activity that was not resumed clears only the idle flag and leaves
            // backgroundPending as it was.
            if (!wasResumed) {
                monitor.idlePending = false
            }
            NetworkMonitor.publish(monitor)
        }
    }
    override fun onActivityResumed(activity: Activity) {
        synchronized(monitor.activityLock) {
            if (monitor.resetPending) {
                monitor.resetPending = false
                monitor.backgroundPending = false
                monitor.idlePending = false
            }
            // Resume also adds to the started set, so an activity resumed without a recorded start
            // is still counted as started.
            monitor.startedActivities.add(activity)
            monitor.resumedActivities.add(activity)
            NetworkMonitor.publish(monitor)
        }
    }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) { Unit }
    override fun onActivityStarted(activity: Activity) {
        synchronized(monitor.activityLock) {
            if (monitor.resetPending) {
                monitor.resetPending = false
                monitor.backgroundPending = false
                monitor.idlePending = false
            }
            monitor.startedActivities.add(activity)
            NetworkMonitor.publish(monitor)
        }
    }
    override fun onActivityStopped(activity: Activity) {
        synchronized(monitor.activityLock) {
            monitor.resetPending = false
            val wasStarted = monitor.startedActivities.remove(activity)
            // Removing from the resumed set here means a stop that arrives without a preceding
            // pause still leaves the activity in neither set.
            monitor.resumedActivities.remove(activity)
            if (!wasStarted) {
                monitor.backgroundPending = false
                monitor.idlePending = false
            }
            NetworkMonitor.publish(monitor)
        }
    }
}
