/*
 * Checks StockWidgetGroup's catalog against a plain Robolectric activity. The three items build
 * the list, ticker and single-stock views, each with its label and icon, and only selecting the
 * single-stock item starts an activity for result. That request, with code 1099, the SelectTicker
 * action and the select_ticker MIME type, must resolve through the manifest to Symbolticker.
 */
package com.htc.StockWidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.htc.home.WidgetItemInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StockWidgetGroupTest {
    @Test
    public void offersThreeSizesAndOnlyTheSmallOneAsksForATicker() {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        StockWidgetGroup group = new StockWidgetGroup();
        WidgetItemInterface[] items = group.listSubItems();
        assertTrue(items[0].createWidgetView() instanceof StockWidgetView_extra);
        assertTrue(items[1].createWidgetView() instanceof StockWidgetView_big);
        assertTrue(items[2].createWidgetView() instanceof StockWidgetView_small);
        assertEquals("Stock list (4x4)", launcher.getString(items[0].getTextResource()));
        assertEquals("Stock ticker (4x1)", launcher.getString(items[1].getTextResource()));
        assertEquals("Single stock (2x1)", launcher.getString(items[2].getTextResource()));
        for (WidgetItemInterface item : items)
            assertNotNull(launcher.getDrawable(item.getIconResource()));
        assertEquals("Stock widget", launcher.getString(group.getTextResource()));

        // Items 0 and 1 return false and start nothing; item 2 returns true after starting the
        // picker.
        assertFalse(group.onSelectedAt(0, launcher));
        assertFalse(group.onSelectedAt(1, launcher));
        assertNull(shadowOf(launcher).getNextStartedActivityForResult());
        assertTrue(group.onSelectedAt(2, launcher));
        ShadowActivity.IntentForResult asked = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(1099, asked.requestCode);
        assertEquals("SelectTicker", asked.intent.getAction());
        assertEquals("com.htc.StockWidget/select_ticker", asked.intent.getType());
        assertEquals(Symbolticker.class.getName(),
                launcher.getPackageManager().resolveActivity(asked.intent, 0).activityInfo.name);
    }
}
