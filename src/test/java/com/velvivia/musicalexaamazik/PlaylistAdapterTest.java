package com.velvivia.musicalexaamazik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void showsOneRowPerItemAndReportsTapsAndMenuRequests() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity).loadFromResources(activity,
                R.array.Radio251107_track_files, R.array.Radio251107_track_titles,
                R.array.Radio251107_track_descriptions, R.array.Radio251107_track_types);
        Playlist playlist = builder.build();
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Playing;

        List<Integer> taps = new ArrayList<>();
        List<Integer> menus = new ArrayList<>();
        PlaylistAdapter adapter = new PlaylistAdapter(activity, taps::add,
                (ContextMenu menu, int position) -> menus.add(position), playlist, R.layout.audio_list_row_radio251107);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        activity.setContentView(recycler, new FrameLayout.LayoutParams(800, 1200));
        recycler.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 800, 1200);

        assertEquals(3, recycler.getChildCount());
        View second = recycler.getChildAt(1);
        assertEquals("Silence", ((TextView) second.findViewById(R.id.row_title)).getText().toString());
        assertEquals("A silent track bundled with the app",
                ((TextView) second.findViewById(R.id.row_description)).getText().toString());
        assertEquals(View.VISIBLE, second.findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, recycler.getChildAt(0).findViewById(R.id.row_state).getVisibility());
        assertSame(playlist.getItem(1), adapter.getItem(1));

        second.performClick();
        second.performLongClick();
        assertEquals(List.of(1), taps);
        assertEquals(List.of(1), menus);
    }
}
