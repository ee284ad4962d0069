/*
 * Launches BLEActivity and then MainActivity under Robolectric and checks their first screens. BLE
 * must open on its search page with the connected page hidden. Main must show its title and four
 * bottom-navigation tabs, each of which brings up its own fragment. Host.prepare runs before the
 * test, and no VendorServer is started here.
 */
package com.example.newbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.newbms.BLE.BLEActivity;
import com.example.newbms.history.FragmentHistory;
import com.example.newbms.product.FragmentProduct;
import com.example.newbms.singlevol.FragmentSingleVol;
import com.example.newbms.warning.FragmentWarning;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    @Before
    public void setUp() {
        Host.prepare();
    }

    @Test
    public void bleShowsSearchPageAndMainShowsItsFourTabs() {
        ActivityController<BLEActivity> ble = Robolectric.buildActivity(BLEActivity.class).setup();
        assertEquals(View.VISIBLE, ble.get().findViewById(R.id.ble_searchPage).getVisibility());
        assertEquals(View.GONE, ble.get().findViewById(R.id.ble_connectedPage).getVisibility());

        // MainActivity is built from this intent alone, with the MAC extra given directly and no
        // scan or connection made.
        Intent intent = new Intent(ble.get(), MainActivity.class).putExtra("macAddress", "AABBCCDDEEFFBMS");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = main.get();
        assertEquals("BATTERY", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
        BottomNavigationView nav = activity.findViewById(R.id.navigation_main);
        // Four items, matching the four tabs walked below.
        assertEquals(4, nav.getMenu().size());

        int[] tabs = {R.id.menu_single_vol, R.id.menu_warning, R.id.menu_history, R.id.menu_product};
        Class<?>[] shown = {FragmentSingleVol.class, FragmentWarning.class, FragmentHistory.class, FragmentProduct.class};
        for (int i = 0; i < tabs.length; i++) {
            nav.setSelectedItemId(tabs[i]);
            // The short run lets the switch of fragments take effect before the visible fragment
            // is looked up.
            Host.run(50);
            // Keeps the last visible fragment in the manager's list; if none is visible,
            // isInstance(null) is false and the assert fails.
            Fragment visible = null;
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f.isVisible()) {
                    visible = f;
                }
            }
            assertTrue(shown[i].isInstance(visible));
        }
        // Both controllers were built here, not by a Bench, so the test destroys them itself.
        main.destroy();
        ble.destroy();
    }
}
