/*
 * Starts the Dashboard activity under Robolectric and checks its tile grid: the eight tile titles
 * in adapter order, that tapping a tile starts a player activity, and how many grid columns the
 * screen width gives. Every test goes through start, which drains the main looper so the list has
 * been laid out before any view holder is read.
 */
package com.quadenex.lagudangdutnostalgia;

import static com.quadenex.lagudangdutnostalgia.TestSupport.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * setup() takes the activity through create, start and resume. The idle afterwards runs any
     * layout work posted to the main looper, so callers can read bound view holders right away.
     */
    private RecyclerView start() {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        idle();
        return dashboard.findViewById(R.id.tiles);
    }

    @Test
    public void listsEightTilesAndATapOpensThatPlayer() {
        RecyclerView tiles = start();
        List<String> titles = new ArrayList<>();
        // findViewHolderForAdapterPosition returns null for positions that have not been laid out,
        // so this loop needs all eight tiles bound on the default test screen.
        for (int i = 0; i < tiles.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) tiles.findViewHolderForAdapterPosition(i).itemView).getText().toString());
        }
        assertEquals(List.of("Dangdut Klasik", "Dangdut Lawas", "Dangdut Melayu", "Dangdut Pantura",
                "Dangdut Koplo", "Dangdut Campursari", "Dangdut Populer", "Dangdut Kenangan"), titles);

        // Position 5 is "Dangdut Campursari" in the list above, and tapping it is expected to
        // start Audioplayer_1581133119_eb1552861c.
        tiles.findViewHolderForAdapterPosition(5).itemView.performClick();
        // Robolectric's shadow application records activity starts, and getNextStartedActivity
        // takes the oldest recorded one off that queue.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Audioplayer_1581133119_eb1552861c.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aNarrowScreenKeepsTwoColumns() {
        // No qualifiers are set here, so the default test screen is expected to keep two columns.
        assertEquals(2, ((GridLayoutManager) start().getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp")
    public void aWideScreenGetsColumnsNearTheReferenceWidth() {
        // 900dp across columns of about 360dp / 2 = 180dp each gives five.
        RecyclerView tiles = start();
        assertEquals(5, ((GridLayoutManager) tiles.getLayoutManager()).getSpanCount());
        // Attached again, the list starts once more from the two columns asked for.
        ViewGroup parent = (ViewGroup) tiles.getParent();
        // Removing and re-adding the list detaches it and attaches it again, and the idle then
        // runs the layout that follows.
        parent.removeView(tiles);
        parent.addView(tiles);
        idle();
        // After the list is attached again the column count is computed anew from the width and
        // still comes out at five.
        assertEquals(5, ((GridLayoutManager) tiles.getLayoutManager()).getSpanCount());
    }
}
