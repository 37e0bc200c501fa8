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
        layout.layout(0, 0, 1200, 100);

        assertEquals(25, layout.getChildWeight(1));
        assertEquals(75, layout.getChildWeight(2));
        assertFalse(layout.setChildWeight(1, -1));

        assertTrue(layout.setChildWeight(1, 50));
        layout.adjust();
        assertEquals(125, layout.getWeight());
        assertEquals(125.0f, layout.getWeightSum(), 0.0f);
        LinearLayout.LayoutParams parameters = (LinearLayout.LayoutParams) left.getLayoutParams();
        assertEquals(50.0f, parameters.weight, 0.0f);
        assertEquals(0, parameters.width);
        assertEquals(0, layout.indexOfChild(left));
    }
}
