/*
 * Checks BasicKeyboard hosted in a fragment, with a subclass supplying the layout, key background
 * and key colour. Grid clicks and hardware key events reach the listener as HID codes, and key
 * focus reaches it as a position. It also checks that key backgrounds keep separate pressed
 * states, and that detaching and reattaching the fragment rebuilds the keys without keeping the
 * old ones.
 */
package com.ixverix.javautilities.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.util.StateSet;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BasicKeyboardTest {
    // A caller's keyboard, built from framework resources
    public static class TestKeyboard extends BasicKeyboard {
        @Override
        protected int getInflationLayout() {
            return android.R.layout.activity_list_item;
        }

        @Override
        protected int getKeyBackground() {
            return android.R.drawable.btn_default;
        }

        @Override
        protected int getKeyColor() {
            return android.R.color.black;
        }
    }

    @Test
    public void gridAndHardwareKeysReachTheListener() {
        // Records each callback as text so the whole sequence can be checked in order at the end.
        final List<String> events = new ArrayList<>();
        TestKeyboard keyboard = new TestKeyboard();
        keyboard.setListener(new BasicKeyboardListener() {
            @Override
            public void onKey(int hidCode, boolean gridKey) {
                events.add(hidCode + (gridKey ? " grid" : " hardware"));
            }

            @Override
            public void onKeyFocus(GenericKeyboard.Key key) {
                events.add("focus " + key.getPositionX() + "," + key.getPositionY());
            }
        });
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its keys exist before the next
        // assertion.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, keyboard).commitNow();
        assertEquals(70, keyboard.getKeyCount());
        assertEquals("a", keyboard.getKey(0, 0).getText().toString());

        // Key (0, 0) shows a and sends 4 as a grid key, the same code KEYCODE_A gives as a
        // hardware key below.
        keyboard.getKey(0, 0).performClick();
        // Cell 36 lies between the digits and the specials: it sends nothing
        keyboard.getKey(36).performClick();
        assertTrue(keyboard.onKey(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // Only the key-down is consumed and reported; the key-up returns false and adds no event.
        assertFalse(keyboard.onKey(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        keyboard.getKey(9, 6).performClick();
        keyboard.getKey(9, 6).requestFocus();

        assertEquals(Arrays.asList("4 grid", "4 hardware", "225 grid", "focus 9,6"), events);

        // A pressed key shows it alone
        keyboard.getKey(0, 0).setPressed(true);
        // If two keys shared one background drawable, key (1, 0) would report the pressed state
        // here too.
        assertFalse(StateSet.stateSetMatches(new int[] {android.R.attr.state_pressed}, keyboard.getKey(1, 0).getBackground().getState()));

        // A recreated view holds just its new keys
        activity.getSupportFragmentManager().beginTransaction().detach(keyboard).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(keyboard).commitNow();
        // Still 70 rather than 140, and the key sits three levels below getGroup(), so the keys
        // belong to the new view.
        assertEquals(70, keyboard.getKeyCount());
        assertEquals(keyboard.getGroup(), keyboard.getKey(0, 0).getParent().getParent().getParent());
    }
}
