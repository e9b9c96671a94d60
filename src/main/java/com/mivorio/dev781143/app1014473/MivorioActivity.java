/*
 * Drives each screen's setup in two phases. onCreate lays out the view and attaches the toolbar,
 * and onPostCreate reads the toolbar's colours and queues the delayed hook. Up navigation resolves
 * parent screens by class name at run time, so a build without a parent class simply has no Up
 * target. ParentChecker caches that lookup per key. Subclasses answer a set of abstract questions
 * that the base reads during these steps.
 */
package com.mivorio.dev781143.app1014473;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * The base of the app's screens. onCreate calls the subclass's setContentView() hook and, when
 * isToolbarEnabled(), sets up the layout's Toolbar (R.id.toolbar) as the action bar, with an Up
 * arrow when isParentReachable(); Up goes to the first class of getParentClassNamesArray() that
 * exists. Once the subclass's onCreate is done, the toolbar's background and title colours go to
 * onToolbarSwatchReady, and onDelayedAdLoad() runs once the screen is up.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come first: findViewById below only finds the toolbar once the subclass has set its
        // layout.
        setContentView();

        if (isToolbarEnabled()) {
            // toolbar stays null when the toolbar is disabled or the layout has no R.id.toolbar.
            // onPostCreate then skips the swatch call.
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // The Up arrow appears only when the subclass says a parent is reachable.
                // onOptionsItemSelected still checks findParentClass itself.
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (toolbar != null) {
            // -1 tells the subclass that the toolbar has no plain background colour.
            Drawable background = toolbar.getBackground();
            int bgColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            // The title colour is resolved against the toolbar's own context, so a theme set on
            // the toolbar is used rather than the activity's.
            int fgColor = ThemeUtils.resolveColor(toolbar.getContext(), android.R.attr.textColorPrimary);
            onToolbarSwatchReady(bgColor, fgColor);
        }

        // Posting to the decor view queues the hook behind the creation work now on the main
        // thread. The isFinishing check skips it for a screen finished in the meantime, for
        // example by finish() inside onCreate.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * Sets the screen's layout; called from onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /**
     * Class names of the screens Up may lead to; the first one that exists is taken.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * The toolbar's background colour (-1 when it has none) and title colour.
     */
    protected abstract void onToolbarSwatchReady(int bgColor, int fgColor);

    /**
     * Runs once the screen is up. The ad service is a stand-in (AdManager), so the base has
     * nothing to load.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        // Without an action bar, for instance when the toolbar is disabled, the title goes to the
        // window instead.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Ends the subclass's onCreateOptionsMenu(Menu) once it has inflated its own entries; the base
     * adds none of its own, whatever addCommonItems asks.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the framework gives the Up arrow.
        if (item.getItemId() == android.R.id.home) {
            Class<?> parentClass = findParentClass(this);
            if (parentClass != null) {
                Intent intent = new Intent(this, parentClass);
                // CLEAR_TOP closes every activity above an existing instance of the parent, so Up
                // returns to that instance instead of stacking a new one. finish() then removes
                // this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        // With no parent class found, Up gets the default handling.
        return super.onOptionsItemSelected(item);
    }

    static Class<?> findParentClass(MivorioActivity activity) {
        String[] classNames = activity.getParentClassNamesArray();
        if (classNames != null) {
            for (String className : classNames) {
                try {
                    // The return inside try ends the search at the first class that loads. A
                    // missing one falls through to the next name.
                    return Class.forName(className);
                } catch (ClassNotFoundException e) {
                    // not part of this build: try the next one
                }
            }
        }
        // Reached when the array is null or empty, or when none of its classes exists.
        return null;
    }

    /**
     * Tells whether a screen's parent exists, keeping the answer under a key (one per kind of
     * screen), since the classes of a build don't change while it runs.
     */
    public static class ParentChecker {

        /**
         * Stores false answers too, so an absent parent is not searched for again under that key.
         */
        private final Map<String, Boolean> reachable = new HashMap<>();

        /**
         * Synchronized because the map is shared by every caller. The key must stand for one list
         * of parent names: screens with different lists under one key would share the first
         * answer.
         */
        public synchronized boolean isReachable(MivorioActivity activity, String key) {
            Boolean result = reachable.get(key);
            if (result == null) {
                result = findParentClass(activity) != null;
                reachable.put(key, result);
            }
            return result;
        }
    }
}
