package com.velvivia.musicalexaamazik;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Radio251106Test {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.shutDown();
    }

    @Test
    public void opensWithItsStationsExpandedFromThePlaylistFile() throws Exception {
        ActivityController<Radio251106> controller = host.launch("Radio251106");
        final Radio251106 screen = controller.get();
        assertEquals("Lounge Radio", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
    }
}
