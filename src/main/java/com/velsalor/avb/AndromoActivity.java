/*
 * Sets up each screen in onCreate. The subclass's setContentView() builds the layout first, so the
 * toolbar lookup that follows can find R.id.toolbar. isParentReachable() decides both whether the
 * up arrow shows and whether pressing it finishes the screen. Subclasses answer the abstract
 * questions, and ParentChecker lets them work out reachability once per key by probing class
 * names. After creation, onPostCreate always reports an empty swatch, so subclasses must handle
 * the -1 colours.
 */
package com.velsalor.avb;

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
 * The base of the app's screens: the screen sets its layout through setContentView(), and the
 * toolbar of that layout becomes the action bar, with an up button only when a parent screen is
 * reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent screen is part of the app: it is when one of the classes the
     * screen names (getParentClassNamesArray) exists. The answer is kept per key.
     */
    public static class ParentChecker {
        /**
         * The cache is keyed by the given key, not by the activity, so two screens that share a
         * key share whichever answer was worked out first.
         */
        private final Map<String, Boolean> reachable = new HashMap<String, Boolean>();

        /**
         * Looks up the stored answer first. On a miss it tries each name with Class.forName and
         * stops at the first name that loads. It stores false when none loads, which includes an
         * empty array.
         */
        public boolean isReachable(AndromoActivity activity, String key) {
            Boolean answer = reachable.get(key);
            if (answer == null) {
                answer = false;
                for (String name : activity.getParentClassNamesArray()) {
                    try {
                        Class.forName(name);
                        answer = true;
                        break;
                    } catch (ClassNotFoundException e) {
                        // not part of the app
                    }
                }
                // A false answer is stored too, so a missing parent is not looked up again for
                // this key.
                reachable.put(key, answer);
            }
            return answer;
        }
    }

    /**
     * Sets the screen's layout, which holds the toolbar (R.id.toolbar) when isToolbarEnabled().
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /**
     * The class names of the screens this one goes up to.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Whether the screen colours the window itself; otherwise the theme's colours stay.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Whether the screen shows one item rather than a list.
     */
    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Called with the colours taken for the toolbar, or -1 and -1 when there is none to take.
     */
    protected abstract void onToolbarSwatchReady(int vibrantColor, int darkThemeColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the toolbar lookup, because findViewById can only find the toolbar once the
        // layout is set.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar leaves the screen with no support action bar, so
            // setToolbarTitle falls back to the window title.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // The up arrow follows the same isParentReachable() test that
                // onOptionsItemSelected uses, so a shown arrow always has a handler.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * The screen's views all exist by now. No image gives the toolbar a colour in this app, so
     * the swatch is always none.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onStart, so onToolbarSwatchReady can reach any view the layout made.
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int resId) {
        // Screens without a toolbar have no support action bar, so the title goes to the window
        // instead.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Called by a screen's onCreateOptionsMenu once it has inflated its own items into menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        // Returns only the superclass's answer for menu, which decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the screen, which returns to whatever is below it in the back stack rather
        // than starting the parent anew. Without a reachable parent, the press falls through to
        // the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when an ad may be loaded after the screen has started; screens load theirs here.
     */
    public void onDelayedAdLoad() {
    }
}
