/*
 * Checks two small widgets: ColumnGridLayoutManager, whose span count is found again from the
 * RecyclerView's width each time it is attached, and CustomCheckboxPreference, which lifts its
 * title's line limit when it is bound.
 */
package com.velsalor.avb;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void gridSpanCountFollowsTheWidthAndKeepsTheDefaultWithoutOne() {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 3);
        assertEquals(3, manager.computeSpanCount(3));

        RecyclerView unlaid = new RecyclerView(context);
        unlaid.setLayoutManager(manager);
        // A view never laid out has width 0, and with no width the manager keeps the default 3.
        manager.onAttachedToWindow(unlaid);
        assertEquals(3, manager.getSpanCount());

        RecyclerView wide = new RecyclerView(context);
        wide.layout(0, 0, 1600, 800);
        manager.onAttachedToWindow(wide);
        // 1600 wide gives 4 where 1200 wide gives 3.
        assertEquals(4, manager.getSpanCount());
        // attached again, the count is found from the default again: the same at the same width,
        // back to 3 at the reference width
        manager.onAttachedToWindow(wide);
        assertEquals(4, manager.getSpanCount());
        wide.layout(0, 0, 1200, 800);
        manager.onAttachedToWindow(wide);
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void checkboxPreferenceTitleWrapsWhenBound() {
        FrameLayout row = new FrameLayout(context);
        TextView title = new TextView(context);
        // The preference finds its title by this platform id, so without it there would be nothing
        // for the binding to change.
        title.setId(android.R.id.title);
        // This caps the title at one line first, so the binding's change to maxLines can be seen.
        title.setSingleLine(true);
        row.addView(title);

        new CustomCheckboxPreference(context).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
