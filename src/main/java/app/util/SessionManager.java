/*
 * Keeps a persisted session id and replaces it with a newly generated one when the app returns to
 * the foreground after at least one minute away. setup must run first to store the application
 * context and the id generator. init runs its body once, guarded by an atomic flag: it creates an
 * id if none is stored and registers activity lifecycle callbacks. Each pause removes the activity
 * from the visible list and records the time. A resume that finds the list empty compares that
 * time against the timeout.
 */
package app.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.prefs.PreferenceStore;

public class SessionManager {
	private static final long sessionTimeoutMillis = TimeUnit.MINUTES.toMillis(1);
	private static final PreferenceStore.StringStore sessionIdPref = PreferenceStore.newStringStore("track.session.manager.SESSION_ID", "");
	private static final PreferenceStore.LongStore lastHideTimePref = PreferenceStore.newLongStore("track.session.manager.LAST_HIDE_TIMESTAMP", 0L);
	private static final AtomicBoolean initialized = new AtomicBoolean(false);
	/**
	 * Holds a key for each resumed activity that has not yet paused; an empty list is read as the
	 * app being in the background.
	 */
	private static final List<String> activeActivities = new ArrayList<>();
	private static volatile SessionIdGenerator sessionIdGenerator = null;
	private static Context appContext;

	/**
	 * Class name plus identity hash keeps two instances of the same activity class apart in the
	 * list.
	 */
	private static String activityKey(Object activity) {
		return activity.getClass().getCanonicalName() + "@" + System.identityHashCode(activity);
	}

	static void onActivityPaused2(Object activity) {
		activeActivities.remove(activityKey(activity));
		long time = System.currentTimeMillis();
		lastHideTimePref.setValue(time);
	}

	public static void init() {
		// The flag is set before the id is generated, so the body never runs a second time, even
		// if generation throws.
		if (initialized.compareAndSet(false, true)) {
			// Needs setup to have supplied a generator when no id is stored yet; otherwise
			// generateSessionId throws IllegalStateException.
			if (TextUtils.isEmpty(sessionIdPref.getValue())) {
				sessionIdPref.setValue(generateSessionId());
			}
			// Without a context from setup, no callbacks are registered and resume/pause tracking
			// never happens; the cast requires the application context to be an Application.
			if (appContext != null) {
				((Application) appContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
					@Override
					public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

					}

					@Override
					public void onActivityStarted(Activity activity) {

					}

					@Override
					public void onActivityResumed(Activity activity) {
						onActivityResumed2(activity);
					}

					@Override
					public void onActivityPaused(Activity activity) {
						onActivityPaused2(activity);
					}

					@Override
					public void onActivityStopped(Activity activity) {

					}

					@Override
					public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

					}

					@Override
					public void onActivityDestroyed(Activity activity) {

					}
				});
			}
		}
	}

	private static String generateSessionId() {
		if (sessionIdGenerator == null) {
			throw new IllegalStateException("没有sessionGenerator");
		}
		return sessionIdGenerator.generate();
	}

	public static String getSessionId() {
		init();
		return sessionIdPref.getValue();
	}

	public static void setup(Context context, SessionIdGenerator generator) {
		appContext = context.getApplicationContext();
		sessionIdGenerator = generator;
	}

	static void onActivityResumed2(Object activity) {
		// Read before adding, so only the first resume after all activities paused triggers the
		// timeout check.
		boolean isInBackground = activeActivities.isEmpty();
		activeActivities.add(activityKey(activity));
		// coming back to the foreground after the timeout starts a new session
		if (isInBackground) {
			long time = System.currentTimeMillis();
			long lastHideTime = lastHideTimePref.getValue();
			// Example: paused at 1000 ms and resumed at 61000 ms gives 60000 >= 60000, so a new id
			// is made; resuming at 60999 keeps the old one. With no stored hide time the value is
			// 0, so the difference is always large.
			if ((time - lastHideTime) >= sessionTimeoutMillis) {
				sessionIdPref.setValue(generateSessionId());
			}
		}
	}

	public interface SessionIdGenerator {
		String generate();
	}


}
