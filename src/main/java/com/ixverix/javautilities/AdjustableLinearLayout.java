package com.ixverix.javautilities;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * An AdjustableLinearLayout achieves the goal of fullscreen layout
 * initialization without needing the width or height values.
 * It then allows a user to adjust the size of the child elements.
 *
 * Fixed child sizes are converted to percentages of the layout, running from 0 to 100
 */
public class AdjustableLinearLayout extends LinearLayout {

    /**
     * Keyed by view id. Null means not yet loaded; load() builds it from the children present at
     * that moment and adds children that come later.
     */
    private HashMap<Integer,Child> children;                                                       // The display objects of the layout
    /**
     * -1 until setWeight() first sums the child weights.
     */
    private int weight;                                                                            // The sum of the weights of all children

    /**
     * The constructor initializes a linear layout
     * @param context
     */
    public AdjustableLinearLayout(Context context) {
        super(context);
        initialize(context);
    }

    public AdjustableLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public AdjustableLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    /** Get the weight of the layout
     *
     */
    public int getWeight() {
        return weight;
    }

    /**
     * Get the weight of a specific child.
     * Returns -1 on error.
     * @param id The id of the child
     * @return The weight of the child.
     */
    public int getChildWeight(int id) {
        load();

        Child child = getChild(id);
        if (child == null) {
            return -1;
        } else {
            return child.getWeight();
        }
    }

    /**
     * Set the weight of a specific child.
     * Returns false indicating failure and no action.
     * @param id The id of the child
     * @param weight The weight of the child.
     * @return true if successfully changes weight, false on failure
     */
    public boolean setChildWeight(int id, int weight) {
        // Zero is accepted; only negative weights are refused.
        if ((weight < 0)) {                                                                        // If the weight is invalid
            return false;                                                                          // Raise an error silently
        }

        load();                                                                                    // Make sure the children are loaded

        Child child = getChild(id);
        if (child == null) {                                                                       // If the child doesn't exist
            return false;
        }

        // Takes effect only on the next adjust().
        child.setWeight(weight);
        return true;
    }

    /**
     * Change the layout and locations out children
     */
    public void adjust() {
        // Make sure the children are loaded
        load();

        // Recomputed here because setChildWeight does not update the total.
        setWeight();

        // Set weight total sum to be the sum of the child weights
        setWeightSum(weight);

        // Remove all views
        removeAllViews();

        // Replace views with proper weights
        LayoutParams parameters = null;

        // Recompile a list of children
        Set<Map.Entry<Integer,Child>> set = children.entrySet();                                   // Get the child items of the layout
        Iterator<Map.Entry<Integer,Child>> iterator = set.iterator();                              // Iterate over all children
        ArrayList<Child> list = new ArrayList<>();
        while (iterator.hasNext()) {                                                               // Over every child
            Map.Entry<Integer,Child> entry = iterator.next();                                      // Get the entry
            Child child = entry.getValue();                                                        // Get the value
            switch (getOrientation()) {
                case LinearLayout.HORIZONTAL:                                                      // If the layout is horizontal
                    // A main-axis size of 0 lets the weight alone decide the share of space.
                    parameters = new LayoutParams(
                            0,
                            child.getOppositeDimension()
                    );
                    break;
                case LinearLayout.VERTICAL:                                                        // If the layout is vertical
                    parameters = new LayoutParams(
                            child.getOppositeDimension(),
                            0
                    );
                    break;
            }
            parameters.weight = child.getWeight();
            child.setParameters(parameters);
            list.add(child);
        }
        // HashMap iteration order is unspecified, so sorting by the original index restores the
        // order the children had when loaded.
        Collections.sort(list,new ChildComparator());                                              // Sort the children by the index

        for (int index = 0; index != list.size(); index++) {                                       // Iterate over the sorted children
            Child child = list.get(index);
            // Adding in ascending index order keeps each index within the current child count,
            // given the indexes were consecutive when loaded.
            addView(child.getView(),child.getIndex(),child.getParameters());                       // Add the view to the layout
        }
        requestLayout();
    }

    /**
     * Initialize the layout class
     * @param context The context associated with the layout
     */
    public void initialize(Context context) {
        // Reset to the unloaded state; load() fills it lazily on first use.
        children = null;
        weight = -1;
    }

    /**
     * Initialize the layout children and widths
     * Ensures the children HashMap and the weights are set.
     * @return Whether reloading was done
     */
    private boolean load() {
        if (children != null && children.size() == getChildCount())                                // If every child has already been loaded
            return false;                                                                          // Automatically finish

        if (children == null)
            children = new HashMap<>();                                                            // Create blank children
        // Views added after the first load are tracked here too; loaded children keep their weights.
        for (int index = 0; index != getChildCount(); index++) {                                   // Iterate over every child
            View view = getChildAt(index);                                                         // Get the view
            if (view == null) continue;                                                            // If there was an error getting the view

            int id = view.getId();
            if (children.containsKey(id) && children.get(id).getView() == view) continue;          // If the child is already loaded
            // When two views share an id (for example both with no id set), both get fresh ids.
            // The earlier child is rebuilt with its original index.
            if (children.containsKey(id)) {                                                        // If the id is not currently unique
                Child child = children.remove(id);                                                 // Get the other child currently assigned to the id
                id = View.generateViewId();
                child.getView().setId(id);                                                         // Set the view to have a unique id
                children.put(id,new Child(this,child));                                            // Add the view to the list

                id = View.generateViewId();                                                        // Generate a new id
                view.setId(id);                                                                    // Set the view to be unique
            }

            // id is either the view's own id or the freshly generated one.
            Child child = new Child(this,view,index);
            children.put(id,child);                                                                // Add the child to the list of children
        }

        // Keeps the total in step with the newly built children.
        setWeight();

        return true;
    }

    /**
     * Retrieve the child stored in the layout via its id.
     * @param id The id of the child as provided via .getId()
     * @return The child if found, otherwise null
     */
    private Child getChild(int id) {
        load();

        if (!children.containsKey(id))
            return null;
        else
            return children.get(id);
    }

    private void setWeight() {
        load();
        // Save weight totals
        Set<Map.Entry<Integer,Child>> set = children.entrySet();                                   // Get the child items of the layout
        Iterator<Map.Entry<Integer,Child>> iterator = set.iterator();                              // Iterate over all children
        weight = 0;                                                                                // Set the initial total to be zero
        while (iterator.hasNext()) {                                                               // Over every child
            Map.Entry<Integer,Child> entry = iterator.next();                                      // Get the entry
            Child child = entry.getValue();                                                        // Get the value
            weight += child.getWeight();
        }
    }

    /**
     * Compare two children based on their index
     */
    private class ChildComparator implements Comparator<Child> {
        @Override
        public int compare(Child left, Child right) {
            return left.compareTo(right);
        }
    }

    /**
     * The child of the layout
     */
    private class Child implements Comparable<Child> {
        private final View view;
        private final int index;
        private final int oppositeDimension;
        private int weight;
        private LayoutParams parameters;

        /**
         * Duplicate a child
         * @param child The child to copy
         */
        private Child(@NonNull AdjustableLinearLayout parent, @NonNull Child child) {
            // Not a field copy: weight and opposite dimension are recomputed from the view's
            // current layout params and the parent's current size.
            this(parent,child.getView(),child.getIndex());
        }

        /**
         * The constructor of a data responsible for a view
         * @param view The view associated with the data
         * @param index The position of the view
         */
        public Child(@NonNull AdjustableLinearLayout parent, @NonNull View view, int index) {
            this.view = view;
            this.index = index;

            // Get the layout parameters
            switch (parent.getOrientation()) {
                case LinearLayout.HORIZONTAL:
                    // A width of 0 uses the measured pixel width. A positive width becomes a
                    // percentage of the parent, e.g. 300 of 1200 gives 25. MATCH_PARENT and
                    // WRAP_CONTENT are negative and end up as weight 1. Before the parent has a
                    // width, a positive width stays the weight.
                    oppositeDimension = view.getLayoutParams().height;
                    weight = view.getLayoutParams().width;
                    if (weight == 0) {
                        weight = view.getWidth();
                    } else if (weight > 0 && parent.getWidth() > 0) {
                        weight = (int) (((float)weight / parent.getWidth()) * 100.0f);
                    }
                    break;
                case LinearLayout.VERTICAL:
                    // Same rules as the horizontal case, applied to height.
                    oppositeDimension = view.getLayoutParams().width;
                    weight = view.getLayoutParams().height;
                    if (weight == 0) {
                        weight = view.getHeight();
                    } else if (weight > 0 && parent.getHeight() > 0) {
                        weight = (int) (((float)weight / parent.getHeight()) * 100.0f);
                    }
                    break;
                default:
                    oppositeDimension = -1;
            }

            // Error checking
            if (weight < 0)
                weight = 1;

            parameters = null;
        }

        public View getView() {
            return view;
        }

        public int getIndex() {
            return index;
        }

        public int getOppositeDimension() {
            return oppositeDimension;
        }

        public int getWeight() {
            return weight;
        }

        public void setWeight(int weight) {
            this.weight = weight;
        }

        public LayoutParams getParameters() {
            return parameters;
        }

        public void setParameters(LayoutParams parameters) {
            this.parameters = parameters;
        }

        @Override
        public int compareTo(@NonNull Child other) {
            // Orders children by their position when loaded, which adjust() uses to restore the
            // original order.
            return Integer.compare(index,other.getIndex());
        }
    }
}
