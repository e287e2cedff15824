/*
 * Checks that ColumnGridLayoutManager replaces its constructor span count with one fitted to the
 * RecyclerView's width, using the default shared preferences. With a preferred grid width of 800
 * and a 1080 px wide view, the tests expect 3 columns, both when the manager is set before the
 * first layout and when it is set on a view already laid out. With KEY_COLUMN_FITTING false, the
 * given count of 2 is kept.
 */
package com.solvetra.hatik.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private Activity activity;
    private RecyclerView recyclerView;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // commit writes synchronously, so the preference is already there when a manager is built.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putInt(DisplaySettings.KEY_PREFERRED_GRID_WIDTH, 800).commit();
        recyclerView = new RecyclerView(activity);
    }

    private void layOut() {
        activity.setContentView(recyclerView,
                new ViewGroup.LayoutParams(1080, ViewGroup.LayoutParams.MATCH_PARENT));
        // Idling the main looper runs the layout pass that attaching the view schedules.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void spanCountIsFittedAfterTheFirstLayout() {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        // Before any layout there is no width yet, so the constructor's count is still in effect.
        assertEquals(2, manager.getSpanCount());
        layOut();
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void spanCountIsFittedAtOnceOnALaidOutView() {
        layOut();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        assertEquals(3, manager.getSpanCount());

        // detached and attached again, it fits from the given count once more
        activity.setContentView(new View(activity));
        layOut();
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void spanCountIsKeptWithColumnFittingOff() {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(DisplaySettings.KEY_COLUMN_FITTING, false).commit();
        layOut();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        assertEquals(2, manager.getSpanCount());
    }
}
