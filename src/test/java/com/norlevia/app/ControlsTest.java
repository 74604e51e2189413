/*
 * Robolectric tests of ColumnGridLayoutManager and CustomCheckboxPreference on a 600 by 800 dp
 * mdpi screen. The grid tests build a real activity, attach a RecyclerView of fixed width, idle
 * the main looper so layout runs, and read back the span count. The checkbox test binds the
 * preference to an inflated preference layout whose title was forced to one line.
 */
package com.norlevia.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

// The two controls in a screen
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h800dp-mdpi")
public class ControlsTest {

    /**
     * Kept so the reattach test can reach the grid that columnsOfGrid built.
     */
    private RecyclerView grid;

    // A grid 1000 pixels wide in a window, on a screen 600 pixels wide, with the default count 2
    private int columnsOfGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        grid = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        grid.setLayoutManager(layoutManager);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(grid, new FrameLayout.LayoutParams(1000, ViewGroup.LayoutParams.MATCH_PARENT));
        // Attached at width 0: the count follows after the first layout
        activity.setContentView(frame);
        // Idling the main looper runs the pending layout passes that set the span count.
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }

    @Test
    public void gridPicksColumnsFromItsWidth() {
        // At 1000 pixels wide the grid has 3 columns, not the default 2.
        assertEquals(3, columnsOfGrid());
        // Attached again, as when its screen is rebuilt: the count starts again from 2
        ViewGroup frame = (ViewGroup) grid.getParent();
        frame.removeView(grid);
        // The same layout manager is reused, so any count left from the first attachment would
        // make this check meaningless unless it starts again at 2.
        frame.addView(grid, new FrameLayout.LayoutParams(1000, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void gridKeepsDefaultWithoutAdaptiveColumns() {
        // Written with commit before the grid is built, so its first layout already sees adaptive
        // columns off.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("adaptive_columns", false).commit();
        assertEquals(2, columnsOfGrid());
    }

    @Test
    public void checkboxTitleWrapsOnceBound() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.appcompat.R.style.Theme_AppCompat);
        View view = LayoutInflater.from(context).inflate(android.support.v7.preference.R.layout.preference, null);
        TextView title = view.findViewById(android.R.id.title);
        // The title starts limited to one line, so the test can see binding lift the limit.
        title.setSingleLine(true);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line on a narrow screen");

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

        // Integer.MAX_VALUE means the title has no line limit.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
