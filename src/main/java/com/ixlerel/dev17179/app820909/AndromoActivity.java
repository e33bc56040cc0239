package com.ixlerel.dev17179.app820909;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base activity of the screens: sets the content view and the action bar, and navigates Up to
 * the first parent activity named by getParentClassNamesArray. The analytics and ad hooks do
 * nothing.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            } else if (isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    public void onDelayedAdLoad() {
    }

    /**
     * Toolbar colours, -1 when unknown.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /**
     * The base adds no entries of its own.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up (the home button) goes to the parent screen, clearing the screens above it.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        Class<?> parent = findParentClass(this);
        return parent == null ? null : new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * The first activity class among the activity's parent class names, or null.
     */
    static Class<?> findParentClass(AndromoActivity activity) {
        for (String name : activity.getParentClassNamesArray()) {
            try {
                Class<?> parent = Class.forName(name);
                if (Activity.class.isAssignableFrom(parent)) {
                    return parent;
                }
            } catch (ClassNotFoundException e) {
                // not in this app: try the next name
            }
        }
        return null;
    }

    /**
     * Whether a screen class has a parent to go Up to; worked out once per screen class.
     */
    public static class ParentReachability {

        private Boolean reachable;

        public boolean isReachable(AndromoActivity activity, String theme) {
            if (reachable == null) {
                reachable = findParentClass(activity) != null;
            }
            return reachable;
        }
    }
}
