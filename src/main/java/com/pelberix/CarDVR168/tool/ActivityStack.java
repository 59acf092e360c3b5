package com.pelberix.CarDVR168.tool;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's activities so that they can all be finished at once.
 */
public class ActivityStack {

    private static final ActivityStack sInstance = new ActivityStack();
    private final List<Activity> mActivities = new ArrayList<>();

    public static ActivityStack getInstance() {
        return sInstance;
    }

    public void pushActivity(Activity activity) {
        mActivities.add(activity);
    }

    /** Finishes every activity pushed and empties the stack. */
    public void clearAllActivity() {
        for (Activity activity : new ArrayList<>(mActivities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        mActivities.clear();
    }
}
