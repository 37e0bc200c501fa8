/*
 * Checks how AdjustableLinearLayout turns fixed child sizes into weights. The first test works
 * from measured widths, and the second from raw heights before any layout.
 */
package com.ixverix.javautilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdjustableLinearLayoutTest {
    @Test
    public void fixedSizesBecomePercentagesAndNewWeightsApplyOnAdjust() {
        AdjustableLinearLayout layout = new AdjustableLinearLayout(RuntimeEnvironment.getApplication());
        View left = new View(RuntimeEnvironment.getApplication());
        View right = new View(RuntimeEnvironment.getApplication());
        left.setId(1);
        right.setId(2);
        layout.addView(left, new LinearLayout.LayoutParams(300, 100));
        layout.addView(right, new LinearLayout.LayoutParams(900, 100));
        // Laying out at 1200 wide gives the children measured widths to convert.
        layout.layout(0, 0, 1200, 100);

        // Widths of 300 and 900 out of 1200 become 25 and 75 percent.
        assertEquals(25, layout.getChildWeight(1));
        assertEquals(75, layout.getChildWeight(2));
        assertFalse(layout.setChildWeight(1, -1));

        assertTrue(layout.setChildWeight(1, 50));
        layout.adjust();
        // After the change, the weights sum to 50 + 75 = 125, which becomes both the total and the
        // weight sum.
        assertEquals(125, layout.getWeight());
        assertEquals(125.0f, layout.getWeightSum(), 0.0f);
        LinearLayout.LayoutParams parameters = (LinearLayout.LayoutParams) left.getLayoutParams();
        assertEquals(50.0f, parameters.weight, 0.0f);
        // Width 0 lets the weight alone set the size, and the child keeps its place.
        assertEquals(0, parameters.width);
        assertEquals(0, layout.indexOfChild(left));

        // A view added later is kept and adjusted along with the others
        View added = new View(RuntimeEnvironment.getApplication());
        added.setId(3);
        layout.addView(added, new LinearLayout.LayoutParams(600, 100));
        // A width of 600 out of the measured 1200 is 50.
        assertEquals(50, layout.getChildWeight(3));
        layout.adjust();
        assertEquals(2, layout.indexOfChild(added));
        // The weights sum to 50 + 75 + 50 = 175, with the new view kept last.
        assertEquals(175, layout.getWeight());
    }

    @Test
    public void fixedSizesBeforeMeasuringKeepTheirProportions() {
        AdjustableLinearLayout layout = new AdjustableLinearLayout(RuntimeEnvironment.getApplication());
        layout.setOrientation(LinearLayout.VERTICAL);
        View top = new View(RuntimeEnvironment.getApplication());
        View bottom = new View(RuntimeEnvironment.getApplication());
        top.setId(1);
        bottom.setId(2);
        layout.addView(top, new LinearLayout.LayoutParams(100, 200));
        layout.addView(bottom, new LinearLayout.LayoutParams(100, 600));

        // The layout was never laid out, so the 200 and 600 pixel heights are taken as the weights
        // as they are, summing to 800.
        layout.adjust();
        assertEquals(800, layout.getWeight());
        assertEquals(200.0f, ((LinearLayout.LayoutParams) top.getLayoutParams()).weight, 0.0f);
    }
}
