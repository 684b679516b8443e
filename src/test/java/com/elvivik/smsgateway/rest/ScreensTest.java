/*
 * Tests MainActivity's drawer and pages. select fires a navigation menu item as a tap would, and
 * the pager moves to that item's tab. open checks the title, up arrow and page text, then presses
 * back to the main tab. Share and settings are checked through the started chooser and the stored
 * autostart preference.
 */
package com.elvivik.smsgateway.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        // setup runs create, start and resume, so the views, pager and action bar exist.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void select(MainActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    private static ViewPager pager(MainActivity activity) {
        return activity.findViewById(R.id.container);
    }

    private static View page(MainActivity activity, int tab) {
        return ((MainActivity.SectionsPagerAdapter) pager(activity).getAdapter()).getItem(tab).getView();
    }

    private boolean upArrowShown() {
        // Only the DISPLAY_HOME_AS_UP bit is tested, whatever other display options are set.
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    /** Opens the item's page, checks its title and up arrow, and returns the page's text. */
    private String open(int item, int tab, int title, int textView) {
        select(activity, item);
        assertEquals(tab, pager(activity).getCurrentItem());
        assertEquals(activity.getString(title), activity.getTitle().toString());
        assertTrue(upArrowShown());
        String text = ((TextView) page(activity, tab).findViewById(textView)).getText().toString();

        // Back on a drawer page must return to the main tab, restore the app name and drop the up
        // arrow, rather than close the activity.
        activity.onBackPressed();
        assertEquals(MainActivity.TAB.MAIN, pager(activity).getCurrentItem());
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        assertFalse(upArrowShown());
        return text;
    }

    private String html(int string) {
        // Strings with markup are compared as Html.fromHtml renders them, the way the page shows
        // them.
        return Html.fromHtml(activity.getString(string)).toString();
    }

    @Test
    public void drawerPagesShowTheirTextAndBackReturns() {
        assertEquals(html(R.string.guide), open(R.id.action_guide, MainActivity.TAB.GUIDE, R.string.action_guide, R.id.textView));
        assertEquals(html(R.string.text_licence), open(R.id.action_licence, MainActivity.TAB.LICENCE, R.string.action_licence, R.id.textView));
        // About and settings read another view: the version text, and for settings the checkbox
        // label.
        assertEquals("v 1.0", open(R.id.action_about, MainActivity.TAB.ABOUT, R.string.action_about, R.id.textVersion));
        assertEquals(activity.getString(R.string.settings_autostart),
                open(R.id.action_settings, MainActivity.TAB.SETTINGS, R.string.action_settings, R.id.bgCheckBox));
    }

    @Test
    public void homeOnMainKeepsDrawerButton() {
        select(activity, R.id.action_home);
        // On the main tab the toggle keeps the drawer indicator instead of an up arrow.
        assertTrue(activity.drawerToggle.isDrawerIndicatorEnabled());
    }

    @Test
    public void shareStartsChooserWithPromo() {
        select(activity, R.id.action_share);

        // Share goes through a chooser wrapping the send intent, so the inner intent is read from
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.promo_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.promo_text), share.getStringExtra(Intent.EXTRA_TEXT));
        // Share opens no page, so the pager stays on main.
        assertEquals(MainActivity.TAB.MAIN, pager(activity).getCurrentItem());
    }

    @Test
    public void settingsStoreAutostartAndShowItAgain() {
        select(activity, R.id.action_settings);
        CheckBox autostart = (CheckBox) page(activity, MainActivity.TAB.SETTINGS).findViewById(R.id.bgCheckBox);
        // Each test starts with empty preferences, so the box begins unchecked.
        assertFalse(autostart.isChecked());
        autostart.performClick();
        // The literal key pins the name under which the flag is stored.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("com.elvivik.smsgateway.rest.preferences.AUTOSTART", false));

        // A second activity reads the flag back, so the box reflects storage, not the first
        // activity's view state.
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        select(reopened, R.id.action_settings);
        assertTrue(((CheckBox) page(reopened, MainActivity.TAB.SETTINGS).findViewById(R.id.bgCheckBox)).isChecked());
    }
}
