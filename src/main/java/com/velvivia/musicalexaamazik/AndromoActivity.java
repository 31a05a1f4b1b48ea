/*
 * Shared base of the app's screens. onCreate runs the subclass's layout hook first. Then, only if
 * isToolbarEnabled() is true and the layout has a toolbar view, it installs that view as the
 * support action bar, with the Up arrow set from isParentReachable(). Pressing Up reopens the
 * first parent class and finishes this screen. The other methods are defaults a subclass
 * overrides, and ParentHelper works out reachability from the parent names.
 */
package com.velvivia.musicalexaamazik;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: sets the content through the setContentView() hook, puts the toolbar in
 * place of the action bar and leads Up to the first class of getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Sets the screen's layout. Called from onCreate, before the toolbar is looked up.
     */
    protected abstract void setContentView();

    /**
     * Defaults for a screen that overrides nothing: no Up arrow, no toolbar, not a detail screen,
     * no parent names and empty analytics strings.
     */
    protected boolean isParentReachable()
    {
        return false;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    protected boolean isToolbarEnabled()
    {
        return false;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected String getActivityTypeForAnalytics()
    {
        return "";
    }

    protected String getActivityTitleForAnalytics()
    {
        return "";
    }

    /**
     * Hook for colours taken from the toolbar; nothing here picks any, so it is not called.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
    }

    /**
     * Hook for loading ads after the screen is up; no ad network is present, so it is not called.
     */
    public void onDelayedAdLoad()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be in place before findViewById can find the toolbar below.
        setContentView();
        if (isToolbarEnabled())
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * Titles the support action bar when there is one; otherwise, as when the toolbar is disabled,
     * it falls back to the activity title.
     */
    protected void setToolbarTitle(int resId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(resId);
        }
        else
        {
            setTitle(resId);
        }
    }

    /**
     * The menu resource holds only the items the screens use, so there is none to remove whatever
     * the flag says; true lets the menu show.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean removeOptionalItems)
    {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Expects at least one parent name, since index 0 is read; the Up arrow is only turned on
        // when isParentReachable() says so. CLEAR_TOP with SINGLE_TOP brings back a parent already
        // in the task and drops the screens above it, instead of stacking a new copy. finish()
        // then removes this screen as well.
        if (item.getItemId() == android.R.id.home)
        {
            Intent intent = new Intent();
            intent.setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen can lead Up to its parent: the first class of its parent names must
     * exist and be another class than the screen's own.
     */
    public static class ParentHelper
    {
        public ParentHelper()
        {
        }

        public boolean isParentReachable(AndromoActivity activity, String navigationStyle)
        {
            String[] names = activity.getParentClassNamesArray();
            // Example: with names {"com.example.Main"} asked from com.example.Main itself, the
            // result is false, since Up would only lead back to the same screen.
            if (names.length == 0 || names[0].equals(activity.getClass().getName()))
            {
                return false;
            }
            try
            {
                // Only checks that the class can be loaded; the Class returned is not used.
                Class.forName(names[0]);
                return true;
            }
            catch (ClassNotFoundException e)
            {
                return false;
            }
        }
    }
}
