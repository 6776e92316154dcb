/*
 * Checks two UI behaviours under Robolectric. The first is how many columns
 * ColumnGridLayoutManager settles on for a wide grid in landscape and in portrait. The second is
 * that CustomCheckboxPreference lets its title wrap, where a stock CheckBoxPreference keeps one
 * line. The grid helper lays out a RecyclerView by idling the main looper, then detaches and
 * reattaches it to check that the span count holds.
 */
package com.belvadex.rayyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnsAndPreferenceTest {

    /** The span count of a grid 1600 px wide, asked for with 3, once it is laid out. */
    static int columnsOfAWideGrid() {
        // A fresh activity is built on each call, so qualifiers changed between calls apply to the
        // new grid.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(layoutManager);
        activity.setContentView(view, new FrameLayout.LayoutParams(1600, 900));
        // No layout pass has run before the looper idles, so the count is still the 3 passed to
        // the constructor.
        assertEquals(3, layoutManager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        int columns = layoutManager.getSpanCount();
        // Off the window and back, as a page swiped away and back is
        activity.setContentView(new FrameLayout(activity));
        activity.setContentView(view, new FrameLayout.LayoutParams(1600, 900));
        shadowOf(Looper.getMainLooper()).idle();
        // The count after reattaching must equal the count after the first layout, so leaving the
        // window must not change it.
        assertEquals(columns, layoutManager.getSpanCount());
        return columns;
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void aWideGridGetsMoreColumnsInLandscapeOnly() {
        // Under these qualifiers the method is expected to report 1080. That is the smaller
        // dimension at mdpi's one pixel per dp, even though landscape makes 1920 dp the wide side.
        assertEquals(1080, DisplayUtils.getScreenWidthPx(RuntimeEnvironment.getApplication()));
        // In landscape, the 1600 px grid is expected to grow from the requested 3 columns to 4.
        assertEquals(4, columnsOfAWideGrid());
        // "+port" changes only the orientation and keeps the other qualifiers. The grid then stays
        // at the requested 3.
        RuntimeEnvironment.setQualifiers("+port");
        assertEquals(3, columnsOfAWideGrid());
    }

    @Test
    public void customCheckboxPreferenceShowsItsTitleOnMoreThanOneLine() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceScreen screen = new PreferenceManager(activity).createPreferenceScreen(activity);
        CheckBoxPreference plain = new CheckBoxPreference(activity);
        CustomCheckboxPreference custom = new CustomCheckboxPreference(activity);
        screen.addPreference(plain);
        screen.addPreference(custom);
        // The adapter follows the screen's order: position 0 is the plain checkbox, position 1 the
        // custom one.
        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        ViewGroup parent = new FrameLayout(activity);
        int[] maxLines = new int[2];
        for (int position = 0; position < 2; position++) {
            // Each row gets a view holder of its own view type, created and bound as the
            // RecyclerView would do it.
            PreferenceViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
            adapter.onBindViewHolder(holder, position);
            maxLines[position] = ((TextView) holder.findViewById(android.R.id.title)).getMaxLines();
        }
        assertEquals(1, maxLines[0]);
        // Only more than one line is required of the custom row, not any particular count.
        assertTrue(maxLines[1] > 1);
    }
}
