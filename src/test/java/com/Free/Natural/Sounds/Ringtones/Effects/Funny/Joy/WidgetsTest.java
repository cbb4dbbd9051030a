/*
 * Checks two view helpers under Robolectric. One is a grid layout manager whose span count follows
 * its laid-out width on large screens but stays fixed otherwise; the other is a checkbox
 * preference whose title may wrap. The grid sits in a fixed-width frame inside a resumed activity,
 * and the main looper is drained so a layout pass has run before span counts are read.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /** Lays out a grid of 3 spans five thirds of the screen wide: on a large screen 5 spans fit it best. */
    private RecyclerView laidOutGrid() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        RecyclerView recyclerView = new RecyclerView(activity);
        // Starts with 3 spans; only the large-screen test expects this to change.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        FrameLayout frame = new FrameLayout(activity);
        // Five thirds of the display width, so a 480 px display gives 800 and the grid is wider
        // than the screen.
        int width = activity.getResources().getDisplayMetrics().widthPixels * 5 / 3;
        frame.addView(recyclerView, new FrameLayout.LayoutParams(width, 200));
        activity.setContentView(frame);
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms the frame gave the grid exactly that width, so the span counts reflect it.
        assertEquals(width, recyclerView.getWidth());
        return recyclerView;
    }

    private static int spanCount(RecyclerView grid) {
        return ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "large")
    public void gridOnLargeScreenFollowsWidth() {
        RecyclerView grid = laidOutGrid();
        assertEquals(5, spanCount(grid));
        FrameLayout frame = (FrameLayout) grid.getParent();
        ViewGroup.LayoutParams params = grid.getLayoutParams();
        // Detaching and reattaching forces another layout pass, and the span count must still be 5
        // afterwards.
        frame.removeView(grid);
        frame.addView(grid, params);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, spanCount(grid));
    }

    @Test
    public void gridOnNormalScreenKeepsSpanCount() {
        // Without the large qualifier, the span count stays at the constructor's 3 despite the
        // wide layout.
        assertEquals(3, spanCount(laidOutGrid()));
    }

    @Test
    public void checkboxPreferenceTitleMayWrap() {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout view = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        // Starts single-line so the assertion after binding shows that the preference cleared it.
        title.setSingleLine(true);
        view.addView(title);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("Play a natural sound when a call comes in");
        assertTrue(title.isSingleLine());
        // Binding finds the title by android.R.id.title, turns single-line off and sets the
        // preference's title text.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertFalse(title.isSingleLine());
        assertEquals("Play a natural sound when a call comes in", title.getText().toString());
    }
}
