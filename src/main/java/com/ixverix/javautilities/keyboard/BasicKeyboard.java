/*
 * Fixes a 10 by 7 key grid. It labels the slots with letters, digits and a list of special keys,
 * and turns both on-screen key presses and hardware KeyEvents into integer codes from a
 * version-filtered table for a BasicKeyboardListener. The constructor builds the special-key list,
 * checks that everything fits in the grid and fills mappings through putMapping. When
 * GenericKeyboard builds its view it calls getKeyLabel for every slot, and each call also records
 * in codes the Android key codes that slot stands for. A click then reaches onKey(x, y, text),
 * which looks those codes up in mappings and reports each hit with true, while onKey(KeyEvent)
 * reports a hardware key-down with false.
 */
package com.ixverix.javautilities.keyboard;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.ixverix.javautilities.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses still have to supply getInflationLayout, getKeyBackground and getKeyColor.
 * getKeyWeight is the only grid override here that is not final.
 */
public abstract class BasicKeyboard extends GenericKeyboard
{
    // Globals //
    private static final String TAG = "BasicKeyboard";
    /**
     * Used both to build the F1 to F12 names and to strip the prefix from special-key labels, so
     * "KEYCODE_DEL" shows as "DEL".
     */
    private static final String KEY_CODE_PREFIX = "KEYCODE_";
    /**
     * The order of these letters is the order of grid slots 0 to 25.
     */
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz";

    /**
     * Android key code to the hidCode value given to the listener, filled once by loadMappings in
     * the constructor.
     */
    private HashMap<Integer, Integer> mappings;
    /**
     * May be null, in which case both onKey paths report nothing.
     */
    private BasicKeyboardListener listener;
    /**
     * Grid slot index to the Android key codes behind that slot, filled only as getKeyLabel runs
     * during view creation, so it is empty before the first view is built.
     */
    private HashMap<Integer, ArrayList<Integer>> codes;
    /**
     * Turns a label's characters into KeyEvents so that letter and digit slots can be matched
     * against mappings.
     */
    private KeyCharacterMap keyCharacters;
    /**
     * Position in this list decides placement: entry i lands in slot getKeyTotal() - (i + 1), so
     * SHIFT_LEFT takes the last slot, 69.
     */
    private ArrayList<Integer> specials;

    // Inherited Constructor //
    public BasicKeyboard()
    {
        super();

        // Initialize vars
        listener = null;
        // Must exist before any getKeyLabel call, since every labelled slot writes into it.
        codes = new HashMap<Integer, ArrayList<Integer>>();
        // The named VIRTUAL_KEYBOARD constant exists only from Honeycomb on, so older releases
        // pass its numeric device id, -1, directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            keyCharacters = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        } else {
            keyCharacters = KeyCharacterMap.load(-1);
        }

        // Load special characters
        specials = new ArrayList<Integer>();
        specials.add(KeyEvent.KEYCODE_SHIFT_LEFT);  //59
        specials.add(KeyEvent.KEYCODE_SHIFT_RIGHT); //60
        specials.add(KeyEvent.KEYCODE_ALT_LEFT);    //57
        specials.add(KeyEvent.KEYCODE_ALT_RIGHT);   //58
        specials.add(KeyEvent.KEYCODE_CTRL_LEFT);   //113
        specials.add(KeyEvent.KEYCODE_CTRL_RIGHT);  //114
        specials.add(KeyEvent.KEYCODE_ESCAPE);  //111
        specials.add(KeyEvent.KEYCODE_SPACE);   //62
        specials.add(KeyEvent.KEYCODE_DEL); //67
        specials.add(KeyEvent.KEYCODE_FORWARD_DEL); //112
        specials.add(KeyEvent.KEYCODE_SLASH);   //76
        specials.add(KeyEvent.KEYCODE_BACKSLASH);   //73
        specials.add(KeyEvent.KEYCODE_LEFT_BRACKET);    //71
        specials.add(KeyEvent.KEYCODE_RIGHT_BRACKET);   //72
        specials.add(KeyEvent.KEYCODE_PERIOD);  //56
        specials.add(KeyEvent.KEYCODE_COMMA);   //55
        specials.add(KeyEvent.KEYCODE_SEMICOLON);   //74
        specials.add(KeyEvent.KEYCODE_APOSTROPHE);  //75
        specials.add(KeyEvent.KEYCODE_GRAVE);   //68
        // Appends KEYCODE_F1 to KEYCODE_F12 after the 19 fixed entries, so F1 is entry 19 in slot
        // 50 and F12 is entry 30 in slot 39.
        for (int i = 0; i != 12; ++i) {
            String functionKeyCode = KEY_CODE_PREFIX + "F" + (i+1);
            int funcValue = KeyEvent.keyCodeFromString(functionKeyCode);
            specials.add(funcValue);
        }
        // Ensure it's within the number of keys available
        final int totalCharacters = specials.size() + ALPHABET.length() + 10;
        // getKeyTotal multiplies the final 7 rows by 10 keys, giving 70. That is why overriding
        // those getters elsewhere is blocked.
        final int totalKeys = this.getKeyTotal();
        // 31 specials + 26 letters + 10 digits = 67, which fits in 70 slots. Growing the specials
        // list past 34 entries would make the constructor throw.
        if (totalCharacters > totalKeys)
            throw new RuntimeException("Not enough space allocated on the keyboard key grid (" + totalCharacters + " > " + totalKeys + ")!");

        // Load the keycode mappings
        loadMappings();
    } // End Constructor //

    // Class Overrides //
    // Overrides from GenericKeyboard //
    @Override
    protected float getKeyWeight(int x, int y)
    {
        // Every key gets weight 1, so each row's weight sum is 10 and all keys in a row share its
        // width equally.
        return 1.0f;
    }

    @Override
    protected final int getKeysPerRow()
    {
        return 10;
    }

    @Override
    protected final int getKeysPerColumn()
    {
        return 7;
    }

    @Override
    protected final String getKeyLabel(int x, int y)
    {
        // Get the key index
        int keyIndex = this.getKeyIndex(x, y);

        // Return the corresponding key label
        if (keyIndex < ALPHABET.length()) { // Looking for a, b, c, d, etc.
            // Slot 0 becomes "a" and slot 25 "z". The key-down codes that the character map
            // produces for the letter are stored for onKey.
            char[] charset = { ALPHABET.charAt(keyIndex) };
            codes.put(keyIndex, getKeyCodes(keyCharacters.getEvents(charset)));
            return new String(charset);
        }
        else if (keyIndex < ALPHABET.length() + 10) { // Looking 0, 1, 2, 3, 4, etc.
            // Digit slots follow the letters, so slot 27 gives 27 - 26 = 1 and the label "1", and
            // slot 35 gives "9".
            char[] charset = ("" + (keyIndex - ALPHABET.length())).toCharArray();
            codes.put(keyIndex, getKeyCodes(keyCharacters.getEvents(charset)));
            return new String(charset);
        }
        else {    // Looking for special characters
            // Get total # of keys
            final int totalKeys = this.getKeyTotal();
            // Search for the special character
            for (int i = 0; i != specials.size(); ++i) {
                // Searches from the grid's end backwards. For slot 40, 70 - (i + 1) = 40 gives i =
                // 29, which is F11. Slots 36 to 38 match no entry, so they fall through to null,
                // show empty text and get no codes entry.
                if (keyIndex == (totalKeys-(i+1))) {
                    // Found it //
                    Integer code = specials.get(i);
                    // Get code
                    ArrayList<Integer> codeAsArray = new ArrayList<>();
                    // A special slot stores its single code directly, without going through the
                    // character map.
                    String name = KeyEvent.keyCodeToString(code);
                    codeAsArray.add(code);
                    codes.put(keyIndex, codeAsArray);
                    // Get name
                    if (name.startsWith(KEY_CODE_PREFIX))
                        name = name.substring(KEY_CODE_PREFIX.length());
                    // Returns the constant's name without the "KEYCODE_" prefix; a name lacking
                    // that prefix is shown unchanged.
                    return name;
                } // End if found
            } // End For loop
        } // End else

        // Not found
        return null;
    }

    /**
     * GenericKeyboard's onFocusChange calls this whether focus was gained or lost, so the listener
     * hears both. getKey returns null if the key list has been released.
     */
    @Override
    protected final void onKeyFocus(int x, int y, @NonNull String text)
    {
        Log.d(TAG, "onKeyFocus: \"" + text + "\" @ (" + x + "," + y + ")");

        // Notify the listener
        if (listener != null) {
            listener.onKeyFocus(getKey(x, y));
        }
    }

    /**
     * Runs on a click of an on-screen key, as passed on by GenericKeyboard.onClick.
     */
    @Override
    protected final void onKey(int x, int y, @NonNull String text)
    {
        // Get the index
        int index = this.getKeyIndex(x, y);

        Log.d(TAG, "onKey: \"" + text + "\" @ (" + x + "," + y + ")");

        // Notify the listener
        if (listener != null) {
            // Empty slots, and any slot before the view is built, have no entry and produce no
            // callback.
            if ( !codes.containsKey(index))
                return; // No codes for this key
            ArrayList<Integer> codeList = codes.get(index);
            if (codeList != null) {
                for (int i = 0; i != codeList.size(); ++i) {
                    // Null entries from getKeyCodes fail the containsKey test below and are
                    // skipped.
                    Integer code = codeList.get(i);
                    if (mappings.containsKey(code)) {
                        // One callback per mapped down code, flagged true for an on-screen key.
                        // For slot 0, a KEYCODE_A down event maps to 4 and the listener gets
                        // onKey(4, true).
                        listener.onKey(mappings.get(code), true);
                    }
                }
            }
        }
    }

    // Basic Functions //
    public final boolean onKey(@Nullable KeyEvent event)
    {
        // The return value says whether the event was consumed. A null event, an up event, a
        // missing listener or an unmapped code all give false.
        if (event == null)
            return false;

        // Ignore if not the down action
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return false;

        // Notify the listener
        if (this.listener != null) {
            int key = event.getKeyCode();
            if (mappings.containsKey(key)) {
                // A hardware ENTER key-down, for example, reports onKey(40, false) and returns
                // true; ENTER has no on-screen slot here.
                this.listener.onKey(mappings.get(key), false);
                return true;
            }
        }

        return false;
    }

    public final BasicKeyboardListener getListener()
    {
        return this.listener;
    }

    /**
     * Takes effect at once for both onKey paths; passing null silences them.
     */
    public final void setListener(BasicKeyboardListener listener)
    {
        this.listener = listener;
    }

    // Private Methods //
    private void loadMappings()
    {
        // Called only from the constructor, so the table is fixed for the life of the instance.
        mappings = new HashMap<Integer, Integer>();

        // Always present keys
        this.putMapping("1.6", KeyEvent.KEYCODE_A,              4);
        // Each call passes the minimum release, the Android key code and the code reported to the
        // listener; a call that putMapping rejects leaves the map unchanged.
        this.putMapping("1.6", KeyEvent.KEYCODE_B,              5);
        this.putMapping("1.6", KeyEvent.KEYCODE_C,              6);
        this.putMapping("1.6", KeyEvent.KEYCODE_D,              7);
        this.putMapping("1.6", KeyEvent.KEYCODE_E,              8);
        this.putMapping("1.6", KeyEvent.KEYCODE_F,              9);
        this.putMapping("1.6", KeyEvent.KEYCODE_G,              10);
        this.putMapping("1.6", KeyEvent.KEYCODE_H,              11);
        this.putMapping("1.6", KeyEvent.KEYCODE_I,              12);
        this.putMapping("1.6", KeyEvent.KEYCODE_J,              13);
        this.putMapping("1.6", KeyEvent.KEYCODE_K,              14);
        this.putMapping("1.6", KeyEvent.KEYCODE_L,              15);
        this.putMapping("1.6", KeyEvent.KEYCODE_M,              16);
        this.putMapping("1.6", KeyEvent.KEYCODE_N,              17);
        this.putMapping("1.6", KeyEvent.KEYCODE_O,              18);
        this.putMapping("1.6", KeyEvent.KEYCODE_P,              19);
        this.putMapping("1.6", KeyEvent.KEYCODE_Q,              20);
        this.putMapping("1.6", KeyEvent.KEYCODE_R,              21);
        this.putMapping("1.6", KeyEvent.KEYCODE_S,              22);
        this.putMapping("1.6", KeyEvent.KEYCODE_T,              23);
        this.putMapping("1.6", KeyEvent.KEYCODE_U,              24);
        this.putMapping("1.6", KeyEvent.KEYCODE_V,              25);
        this.putMapping("1.6", KeyEvent.KEYCODE_W,              26);
        this.putMapping("1.6", KeyEvent.KEYCODE_X,              27);
        this.putMapping("1.6", KeyEvent.KEYCODE_Y,              28);
        this.putMapping("1.6", KeyEvent.KEYCODE_Z,              29);
        this.putMapping("1.6", KeyEvent.KEYCODE_1,              30);
        this.putMapping("1.6", KeyEvent.KEYCODE_2,              31);
        this.putMapping("1.6", KeyEvent.KEYCODE_3,              32);
        this.putMapping("1.6", KeyEvent.KEYCODE_4,              33);
        this.putMapping("1.6", KeyEvent.KEYCODE_5,              34);
        this.putMapping("1.6", KeyEvent.KEYCODE_6,              35);
        this.putMapping("1.6", KeyEvent.KEYCODE_7,              36);
        this.putMapping("1.6", KeyEvent.KEYCODE_8,              37);
        this.putMapping("1.6", KeyEvent.KEYCODE_9,              38);
        this.putMapping("1.6", KeyEvent.KEYCODE_0,              39);
        this.putMapping("1.6", KeyEvent.KEYCODE_ENTER,          40);
        this.putMapping("1.6", KeyEvent.KEYCODE_DEL,            42);
        this.putMapping("1.6", KeyEvent.KEYCODE_TAB,            43);
        this.putMapping("1.6", KeyEvent.KEYCODE_SPACE,          44);
        this.putMapping("1.6", KeyEvent.KEYCODE_MINUS,          45);
        this.putMapping("1.6", KeyEvent.KEYCODE_EQUALS,         46);
        this.putMapping("1.6", KeyEvent.KEYCODE_LEFT_BRACKET,   47);
        this.putMapping("1.6", KeyEvent.KEYCODE_RIGHT_BRACKET,  48);
        this.putMapping("1.6", KeyEvent.KEYCODE_BACKSLASH,      49);
        // mappings keeps one value per key code, so a code listed again overwrites its earlier
        // value. BACKSLASH ends at 50 here, and at 100 once the 4.0 group is accepted.
        this.putMapping("1.6", KeyEvent.KEYCODE_BACKSLASH,      50);
        this.putMapping("1.6", KeyEvent.KEYCODE_SEMICOLON,      51);
        this.putMapping("1.6", KeyEvent.KEYCODE_APOSTROPHE,     52);
        this.putMapping("1.6", KeyEvent.KEYCODE_COMMA,          54);
        this.putMapping("1.6", KeyEvent.KEYCODE_PERIOD,         55);
        this.putMapping("1.6", KeyEvent.KEYCODE_SLASH,          56);
        this.putMapping("1.6", KeyEvent.KEYCODE_DPAD_RIGHT,     79);
        this.putMapping("1.6", KeyEvent.KEYCODE_DPAD_LEFT,      80);
        this.putMapping("1.6", KeyEvent.KEYCODE_DPAD_DOWN,      81);
        this.putMapping("1.6", KeyEvent.KEYCODE_DPAD_UP,        82);
        this.putMapping("1.6", KeyEvent.KEYCODE_POWER,          102);
        this.putMapping("1.6", KeyEvent.KEYCODE_VOLUME_UP,      128);
        this.putMapping("1.6", KeyEvent.KEYCODE_VOLUME_DOWN,    129);
        this.putMapping("1.6", KeyEvent.KEYCODE_SHIFT_LEFT,     225);
        this.putMapping("1.6", KeyEvent.KEYCODE_ALT_LEFT,       226);
        this.putMapping("1.6", KeyEvent.KEYCODE_SHIFT_RIGHT,    229);
        this.putMapping("1.6", KeyEvent.KEYCODE_ALT_RIGHT,      230);
        // Replaces the 128 and 129 set just above, so VOLUME_UP and VOLUME_DOWN report 237 and
        // 238.
        this.putMapping("1.6", KeyEvent.KEYCODE_VOLUME_UP,      237);
        this.putMapping("1.6", KeyEvent.KEYCODE_VOLUME_DOWN,    238);
        this.putMapping("1.6", KeyEvent.KEYCODE_EXPLORER,       240);
        this.putMapping("1.6", KeyEvent.KEYCODE_BACK,           241);

        // Android 3.0+ keys
        this.putMapping("3.0", KeyEvent.KEYCODE_ESCAPE,         41);
        // This group is accepted or rejected entry by entry, using the same comparison against
        // Build.VERSION.RELEASE as every other call.
        this.putMapping("3.0", KeyEvent.KEYCODE_GRAVE,          53);
        this.putMapping("3.0", KeyEvent.KEYCODE_CAPS_LOCK,      57);
        this.putMapping("3.0", KeyEvent.KEYCODE_F1,             58);
        this.putMapping("3.0", KeyEvent.KEYCODE_F2,             59);
        this.putMapping("3.0", KeyEvent.KEYCODE_F3,             60);
        this.putMapping("3.0", KeyEvent.KEYCODE_F4,             61);
        this.putMapping("3.0", KeyEvent.KEYCODE_F5,             62);
        this.putMapping("3.0", KeyEvent.KEYCODE_F6,             63);
        this.putMapping("3.0", KeyEvent.KEYCODE_F7,             64);
        this.putMapping("3.0", KeyEvent.KEYCODE_F8,             65);
        this.putMapping("3.0", KeyEvent.KEYCODE_F9,             66);
        this.putMapping("3.0", KeyEvent.KEYCODE_F10,            67);
        this.putMapping("3.0", KeyEvent.KEYCODE_F11,            68);
        this.putMapping("3.0", KeyEvent.KEYCODE_F12,            69);
        this.putMapping("3.0", KeyEvent.KEYCODE_SYSRQ,          70);
        this.putMapping("3.0", KeyEvent.KEYCODE_SCROLL_LOCK,    71);
        this.putMapping("3.0", KeyEvent.KEYCODE_BREAK,          72);
        this.putMapping("3.0", KeyEvent.KEYCODE_INSERT,         73);
        this.putMapping("3.0", KeyEvent.KEYCODE_MOVE_HOME,      74);
        this.putMapping("3.0", KeyEvent.KEYCODE_PAGE_UP,        75);
        this.putMapping("3.0", KeyEvent.KEYCODE_FORWARD_DEL,    76);
        this.putMapping("3.0", KeyEvent.KEYCODE_MOVE_END,       77);
        this.putMapping("3.0", KeyEvent.KEYCODE_PAGE_DOWN,      78);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUM_LOCK,       83);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_DIVIDE,  84);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_MULTIPLY,    85);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_SUBTRACT,    86);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_ADD,     87);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_ENTER,   88);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_1,       89);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_2,       90);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_3,       91);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_4,       92);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_5,       93);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_6,       94);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_7,       95);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_8,       96);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_9,       97);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_0,       98);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_DOT,     99);
        this.putMapping("3.0", KeyEvent.KEYCODE_MENU,           101);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_EQUALS,  103);
        this.putMapping("3.0", KeyEvent.KEYCODE_MEDIA_STOP,     120);
        this.putMapping("3.0", KeyEvent.KEYCODE_VOLUME_MUTE,    127);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_COMMA,   133);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_LEFT_PAREN,  182);
        this.putMapping("3.0", KeyEvent.KEYCODE_NUMPAD_RIGHT_PAREN, 183);
        this.putMapping("3.0", KeyEvent.KEYCODE_CTRL_LEFT,      224);
        this.putMapping("3.0", KeyEvent.KEYCODE_META_LEFT,      227);
        this.putMapping("3.0", KeyEvent.KEYCODE_CTRL_RIGHT,     228);
        this.putMapping("3.0", KeyEvent.KEYCODE_META_RIGHT,     231);
        this.putMapping("3.0", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,   232);
        // MEDIA_STOP is put three times in this group; the last accepted value, 243, is the one
        // kept. VOLUME_MUTE likewise ends at 239, and PAGE_UP and PAGE_DOWN at 245 and 246.
        this.putMapping("3.0", KeyEvent.KEYCODE_MEDIA_STOP,     233);
        this.putMapping("3.0", KeyEvent.KEYCODE_MEDIA_PREVIOUS, 234);
        this.putMapping("3.0", KeyEvent.KEYCODE_MEDIA_NEXT,     235);
        this.putMapping("3.0", KeyEvent.KEYCODE_MEDIA_EJECT,    236);
        this.putMapping("3.0", KeyEvent.KEYCODE_VOLUME_MUTE,    239);
        this.putMapping("3.0", KeyEvent.KEYCODE_FORWARD,        242);
        this.putMapping("3.0", KeyEvent.KEYCODE_MEDIA_STOP,     243);
        this.putMapping("3.0", KeyEvent.KEYCODE_PAGE_UP,        245);
        this.putMapping("3.0", KeyEvent.KEYCODE_PAGE_DOWN,      246);

        // Android 4.0+ keys
        this.putMapping("4.0", KeyEvent.KEYCODE_BACKSLASH,      100);
        // When accepted, this overrides the earlier POWER value of 102.
        this.putMapping("4.0", KeyEvent.KEYCODE_POWER,          249);

        // Android 4.0.3 keys
        this.putMapping("4.0.3", KeyEvent.KEYCODE_CALCULATOR,   251);

        // Print all of the mappings
        Log.i(TAG, "Key Code Mappings:");
        // Logs the final table, after every overwrite, with values in hex, such as A -> 0x4.
        if ( !mappings.isEmpty()) {
            Set<Map.Entry<Integer, Integer>> mappingSet = mappings.entrySet();
            Iterator<Map.Entry<Integer, Integer>> iterator = mappingSet.iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, Integer> entry = iterator.next();
                Log.i(TAG, KeyEvent.keyCodeToString(entry.getKey()) + " -> 0x" + Integer.toHexString(entry.getValue()));
            }
        }
        else {
            Log.e(TAG, "EMPTY!");
        }
    }

    /**
     * Reduces a KeyEvent array to the codes of its ACTION_DOWN events only, so a down and up pair
     * for one character yields a single code.
     */
    private ArrayList<Integer> getKeyCodes(KeyEvent[] events)
    {
        ArrayList<Integer> keyCodes = new ArrayList<Integer>();

        // Handle no events
        if (events == null) {
            // A null array, which can come from KeyCharacterMap.getEvents, gives an empty list, so
            // that slot's onKey finds no codes.
            return keyCodes;
        }

        // Get key codes from events
        for (int i = 0; i != events.length; ++i) {
            // Null array entries are kept as null so the list still lines up with the array, and
            // onKey skips them.
            if (events[i] == null) {
                keyCodes.add(null);
            } else if (events[i].getAction() == KeyEvent.ACTION_DOWN)
                keyCodes.add(events[i].getKeyCode());
        }

        return keyCodes;
    }

    private boolean putMapping(final String minimumSystem, final int keyEventCode, final int hidCode)
    {
        // Compares the running release with the minimum from the table; only the sign of the
        // result is used.
        int relation = Strings.versionCompare(Build.VERSION.RELEASE, minimumSystem);

        Log.d(TAG, KeyEvent.keyCodeToString(keyEventCode) + " -> 0x" + Integer.toHexString(hidCode) + " (" + Build.VERSION.RELEASE + " ? " + minimumSystem + " = " + relation + ")");

        // Don't include if not compatible //
        if (relation < 0) {
            Log.w(TAG, "NOPE!");
            // A negative result leaves the mapping out. The boolean results are not read by
            // loadMappings.
            return false;
        }

        // Add mapping
        mappings.put(keyEventCode, hidCode);
        // A key code already present is overwritten by this put.
        return true;
    }
}
