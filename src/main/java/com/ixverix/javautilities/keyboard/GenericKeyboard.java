package com.ixverix.javautilities.keyboard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Fragment-based keyboard made of a grid of keys.
 */
public abstract class GenericKeyboard extends Fragment implements View.OnClickListener, View.OnFocusChangeListener
{
    // Locals //
    private static final String TAG = "GenericKeyboard";

    /**
     * Keys are stored in row-major order, so a key's list position equals getKeyIndex(x, y). The
     * list is null before onCreate and after onDestroy.
     */
    private ArrayList<Key> keys;
    /**
     * The inflated root that holds the key grid. It is null until onViewCreated.
     */
    private ViewGroup group;

    // Constructor //
    public GenericKeyboard()
    {
        keys = null;
        group = null;
    }

    // Overridden Methods from Fragment //
    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The view is not attached here; the fragment attaches the returned view to container
        // itself.
        return inflater.inflate(getInflationLayout(), container, false);
    }

    /**
     * Builds the grid inside the inflated root. The root must be a ViewGroup because it is cast
     * below, and onCreate must already have allocated keys.
     */
    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        Context context = view.getContext();

        // Get button background
        Drawable background = ContextCompat.getDrawable(context, getKeyBackground());

        // Get the text color
        int textColor = ContextCompat.getColor(context, getKeyColor());

        // Get the number of keys
        int totalKeyCount = this.getKeyTotal();

        // A recreated view builds its keys afresh
        keys.clear();

        // Create the key layouts
        LinearLayout layoutColumns = new LinearLayout(context);
        layoutColumns.setOrientation(LinearLayout.VERTICAL);

        // Create keys and build the rows
        float weight;
        // Rows are built top to bottom and keys left to right, and are appended in that order.
        // This is what makes keys.get(getKeyIndex(x, y)) return the key at (x, y).
        for (int y = 0; y != this.getKeysPerColumn(); ++y) {
            // Build and add to list of keys
            LinearLayout layoutRows = new LinearLayout(context);
            // A height of 0 with weight 1 gives every row an equal share of the height; the weight
            // sum set after the loop is the row count.
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
            rowParams.gravity = Gravity.CENTER_HORIZONTAL;
            layoutRows.setOrientation(LinearLayout.HORIZONTAL);

            // Reset for each row so the row's weight sum covers only its own keys.
            weight = 0.0f;

            // Create keys and form a row
            for (int x = 0; x != this.getKeysPerRow(); ++x) {
                // Create key //
                Key button = new Key(context);

                // Set width and height of button
                LinearLayout.LayoutParams layoutCellParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
                layoutCellParams.gravity = Gravity.CENTER_VERTICAL;
                // Replaces the weight 1 from the constructor above. Because the width is 0, the
                // key's share of the row comes from this weight alone; for example, weights 1, 1
                // and 2 give a quarter, a quarter and a half.
                layoutCellParams.weight = this.getKeyWeight(x, y);
                weight += layoutCellParams.weight;

                // Set text
                String text = this.getKeyLabel(x, y);
                // A null label marks an unused cell. It is shown as empty text, and onClick then
                // passes "" as the key text.
                if (text == null) {
                    button.setText("");
                } else {
                    button.setText(text);
                }
                Log.d(TAG, "(" + x + "," + y + ") -> \"" + button.getText().toString() + "\"");

                // Make the button appear as intended //

                // Set the ID
                button.setId(View.generateViewId());

                // Set focus style
                button.setClickable(true);
                // Focusable so directional keys can move across the grid. Focus changes and clicks
                // both come back to this fragment.
                button.setFocusable(true);
                button.setOnFocusChangeListener(this);
                button.setOnClickListener(this);

                // Set position
                button.setPosition(x, y);

                // Set background, a copy per key so each key shows its own state
                button.setBackground(background.getConstantState().newDrawable(context.getResources()));

                // Set text color
                button.setTextColor(textColor);

                // Set text alignment
                button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                // Add button to group and list
                layoutRows.addView(button, layoutCellParams);
                keys.add(button);
            }

            // Set weight
            layoutRows.setWeightSum(weight);

            // Add row to list and column
            layoutColumns.addView(layoutRows, rowParams);
        }
        // Matches the weight of 1 given to each row.
        layoutColumns.setWeightSum(this.getKeysPerColumn());

        // Add tables/rows to group
        group = (ViewGroup)view;
        // The root needs its own id because edge keys point their focus at it below. This must
        // happen before the focus loop reads group.getId().
        group.setId(View.generateViewId());
        group.addView(layoutColumns, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Set the directional focus IDs //
        int index;
        // On each side, edge keys send focus out to the root instead of wrapping to the other side
        // of the grid.
        for (int y = 0; y != this.getKeysPerColumn(); ++y) {
            for (int x = 0; x != this.getKeysPerRow(); ++x) {
                // Get the index
                index = this.getKeyIndex(x, y);

                Key key = keys.get(index);

                // Left
                if (x > 0)
                    key.setNextFocusLeftId(keys.get(this.getKeyIndex(x-1, y)).getId());
                else
                    key.setNextFocusLeftId(group.getId());
                // Up
                if (y > 0)
                    key.setNextFocusUpId(keys.get(this.getKeyIndex(x, y-1)).getId());
                else
                    key.setNextFocusUpId(group.getId());
                // Right
                if (x < this.getKeysPerRow()-1)
                    key.setNextFocusRightId(keys.get(this.getKeyIndex(x+1, y)).getId());
                else
                    key.setNextFocusRightId(group.getId());
                // Down
                if (y < this.getKeysPerColumn()-1)
                    key.setNextFocusDownId(keys.get(this.getKeyIndex(x, y+1)).getId());
                else
                    key.setNextFocusDownId(group.getId());
                // Forward
                if (index < totalKeyCount-1)
                    key.setNextFocusForwardId(keys.get(this.getKeyIndex(index+1, 0)).getId());
                else
                    key.setNextFocusForwardId(group.getId());
            }
        }

        // Request layout
        view.requestLayout();
    }

    /**
     * Allocates the key list before the view exists, which onViewCreated relies on.
     */
    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Start
        this.start();
    }

    @Override
    public final void onDestroy()
    {
        // Stop
        this.stop();

        super.onDestroy();
    }

    // Implemented Methods from View.OnClickListener and View.OnFocusChangeListener //
    @Override
    public final void onClick(View v)
    {
        // Only Key views carry a grid position; any other view is logged and ignored.
        if (v instanceof Key) {
            final Key key = (Key)v;
            onKey(key.getPositionX(), key.getPositionY(), key.getText().toString());
        }
        else {
            Log.w(TAG, "Invalid click...");
        }
    }

    /**
     * Called on both focus gain and focus loss, and hasFocus is not passed on. A move between two
     * keys therefore calls onKeyFocus once for each of them.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        if (v instanceof Key) {
            final Key key = (Key)v;
            onKeyFocus(key.getPositionX(), key.getPositionY(), key.getText().toString());
        }
        else {
            Log.w(TAG, "Invalid focus change...");
        }
    }

    // Methods //
    /**
     * Get the inflated (currently attached) ViewGroup.
     * @return The ViewGroup associated with this instance of GenericKeyboard.  Will be null if no content is currently attached.
     */
    public final ViewGroup getGroup()
    {
        return this.group;
    }

    /**
     * Get the GenericKeyboard.Key class associated with the specified (x,y) coordinates, or null.
     * @param x The horizontal key position, starting from the left.
     * @param y The vertical key position, starting from the top.
     * @return The requested GenericKeyboard.Key class associated with the specified (x,y) coordinates, or null.
     */
    public final Key getKey(int x, int y)
    {
        // Return null if no keys are allocated
        if (keys == null)
            return null;

        // Bounds check
        if (x < 0 || x >= this.getKeysPerRow())
            return null;
        // Each axis is checked separately because getKeyIndex alone would wrap: with 10 keys per
        // row, (10, 0) gives index 10, the same as (0, 1).
        if (y < 0 || y >= this.getKeysPerColumn())
            return null;

        // Get the index
        final int index = this.getKeyIndex(x, y);

        // Return the key //
        return keys.get(index);
    }

    /**
     * Get the GenericKeyboard.Key class associated with the specified index, or null.
     * @param index The index associated with the requested key.
     * @return The requested GenericKeyboard.Key class associated with the specified index, or null.
     */
    public final Key getKey(int index)
    {
        // Return null if no keys are allocated
        if (keys == null)
            return null;

        // Return null if invalid index
        if (index < 0 || index >= keys.size())
            return null;

        // Return the requested key
        return keys.get(index);
    }

    /**
     * Get the number of keys in the keyboard.
     * @return The number of keys in the keyboard.
     */
    public final int getKeyCount()
    {
        // Counts allocated key views: 0 before onCreate, after onDestroy and until the view has
        // been built. Compare with getKeyTotal.
        if (keys == null)
            return 0;

        return keys.size();
    }

    /**
     * Get the total number of keys (including unused key slots).
     * @return The total number of keys (including unused key slots).
     */
    public final int getKeyTotal()
    {
        // Counts grid cells whether or not they have a label (10 x 7 = 70, for example). It does
        // not read keys or the view.
        return (this.getKeysPerColumn() * this.getKeysPerRow());
    }

    // Private Methods //
    private final boolean start()
    {
        // Initialize values //
        group = null;

        // Do not reallocate
        if (keys != null)
            return false;

        // Create key list
        keys = new ArrayList<Key>();
        // Returns true only when a new list was allocated; false means an existing list was kept.
        return true;
    }

    /**
     * Drops the root and the key list, so getKey and getKeyCount return null and 0 afterwards.
     * Returns false if nothing was allocated.
     */
    private final boolean stop()
    {
        // Initialize values //
        group = null;

        // Do not dereference
        if (keys == null)
            return false;

        // Delete keys
        keys.clear();
        keys = null;
        return true;
    }

    /**
     * Row-major cell index; with 10 keys per row, (3, 2) gives 23. There is no bounds check here.
     */
    protected final int getKeyIndex(int x, int y)
    {
        return (this.getKeysPerRow() * y) + x;
    }

    // Overridable, Virtual Methods and Abstract Methods //
    /**
     * Get the {@link android.support.annotation.LayoutRes LayoutRes} that this GenericKeyboard should use to create its view.
     * The root of this view must be that of the ViewGroup you wish to include this key grid.
     * <br>
     * <p><i>Example inflation layout:</i></p>
     * <p>
     * <pre>{@code
     * <?xml version="1.0" encoding="utf-8"?>
     * <GridLayout xmlns:android="http://schemas.android.com/apk/res/android"
     *   android:layout_width="match_parent"
     *   android:layout_height="match_parent"
     *   android:layout_gravity="fill" />
     * }</pre>
     * @return The {@link android.support.annotation.LayoutRes LayoutRes} that this GenericKeyboard should use to create its view.
     */
    @LayoutRes
    abstract protected int getInflationLayout();

    /**
     * Get the {@link android.support.annotation.DrawableRes DrawableRes} resource of the background for all keys.
     * @return The {@link android.support.annotation.DrawableRes DrawableRes} resource of the background for all keys.
     */
    @DrawableRes
    abstract protected int getKeyBackground();

    /**
     * Get the {@link android.support.annotation.ColorRes ColorRes} color of the text for all keys.
     * @return The {@link android.support.annotation.ColorRes ColorRes} color of the text for all keys.
     */
    @ColorRes
    abstract protected int getKeyColor();

    /**
     * Get the key label as a String.
     * @param x the x-axis position of the key, starting from the left.
     * @param y The y-axis position of the key, starting from the top.
     * @return Key label as a String, or null for an empty key.
     */
    abstract protected String getKeyLabel(int x, int y);

    /**
     * Get the key's horizontal size weight within its row.
     * @param x The x-axis position of the key, starting from the left.
     * @param y The y-axis position of the key, starting from the top.
     * @return The key's size weight.
     */
    abstract protected float getKeyWeight(int x, int y);

    /**
     * Get the number of keys per row of the keyboard.
     * @return The number of keys per row.
     */
    abstract protected int getKeysPerRow();

    /**
     * Get the number of keys per column of the keyboard.
     * @return The number of keys per column.
     */
    abstract protected int getKeysPerColumn();

    /**
     * Handles key press events.
     * @param x The x-axis position of the key, starting from the left.
     * @param y The y-axis position of the key, starting from the top.
     * @param text The key text (if you wish to avoid looking up this information again).
     */
    abstract protected void onKey(int x, int y, @NonNull String text);

    /**
     * Handles key focus change events.
     * @param x The x-axis position of the key, starting from the left.
     * @param y The y-axis position of the key, starting from the top.
     * @param text The key text (if you wish to avoid looking up this information again).
     */
    abstract protected void onKeyFocus(int x, int y, @NonNull String text);

    // Classes //
    public class Key extends AppCompatTextView
    {
        // Locals //
        private int positionX, positionY;

        // Constructors //
        public Key(Context context)
        {
            super(context);
            this.initialize();
        }

        public Key(Context context, @Nullable AttributeSet attrs)
        {
            super(context, attrs);
            this.initialize();
        }

        public Key(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
        {
            super(context, attrs, defStyleAttr);
            this.initialize();
        }

        // Methods //
        private void initialize()
        {
            // A key's position stays (0, 0) until setPosition is called; onViewCreated always sets
            // it for the keys it creates.
            positionX = 0;
            positionY = 0;
        }

        public void setPosition(int x, int y)
        {
            positionX = x;
            positionY = y;
        }

        public int getPositionX()
        {
            return positionX;
        }

        public int getPositionY()
        {
            return positionY;
        }
    }
}
