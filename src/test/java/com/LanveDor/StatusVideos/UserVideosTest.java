/*
 * Robolectric tests check that one user's video list, shown by SearchFragment inside UserActivity,
 * loads from the right endpoint. It is reached either by tapping a user name on the home list or
 * by starting the activity directly. Stub responses are registered with answer before any activity
 * starts, and each test waits on adapter counts because the lists fill asynchronously.
 */
package com.LanveDor.StatusVideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.LanveDor.StatusVideos.fragments.HomeFragment;
import com.LanveDor.StatusVideos.fragments.SearchFragment;
import com.LanveDor.StatusVideos.storage.Preferences;
import com.LanveDor.StatusVideos.ui.Activities.UserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** One user's videos: SearchFragment in UserActivity, opened from the lists. */
public class UserVideosTest extends AppHarness {

    /**
     * Builds and fully sets up UserActivity from the given intent, then waits until the search
     * list's adapter holds exactly expectedRows and returns that adapter.
     */
    private RecyclerView.Adapter<?> userVideos(Intent intent, int expectedRows) throws Exception {
        Activity host = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
        final RecyclerView.Adapter<?> adapter = adapter(page(host, SearchFragment.class), R.id.recycler_view_search_fragment);
        waitUntil(() -> adapter.getItemCount() == expectedRows);
        return adapter;
    }

    @Test
    public void tappingAVideosUserOpensThatUsersVideos() throws Exception {
        answer("/videos?page=0&order=created", 200, videos("new ", 3, 2));
        answer("/videos/user?order=created&language=&user=2&page=0", 200, videos("by two ", 5, 2));
        Activity main = launch().get();
        final RecyclerView home = page(main, HomeFragment.class).findViewById(R.id.recycler_view_status_fragment);
        waitUntil(() -> home.getAdapter().getItemCount() == 4);

        // Clicking the user name in row 1 should start UserActivity for user 2, whose stubbed list
        // is then checked for 5 rows.
        home.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.text_view_user).performClick();

        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), opened.getComponent().getClassName());
        userVideos(opened, 5);
    }

    @Test
    public void theSignedInUsersOwnIdAsksForMyVideos() throws Exception {
        // Storing ID_USER as 2 makes the requested user the signed-in one, so the /videos/mine
        // stub is expected to serve the list.
        new Preferences(RuntimeEnvironment.getApplication()).setString("ID_USER", "2");
        answer("/videos/mine?page=0&user=2", 200, videos("mine ", 2, 2));

        userVideos(new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("user", 2), 2);

        // The own-user case must not also reach the general per-user endpoint.
        assertFalse(requested("/videos/user"));
    }

    @Test
    public void scrollingWhileARefreshIsUnderwayKeepsTheList() throws Exception {
        answer("/videos/user?order=created&language=&user=2&page=0", 200, videos("by two ", 10, 2));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("user", 2);
        View page = page(Robolectric.buildActivity(UserActivity.class, intent).setup().get(), SearchFragment.class);
        final RecyclerView list = page.findViewById(R.id.recycler_view_search_fragment);
        // This row count is the same one awaited after the refresh below.
        waitUntil(() -> list.getAdapter().getItemCount() == 11);

        final SwipeRefreshLayout refresh = page.findViewById(R.id.swipe_refreshl_search_fragment);
        // The list is scrolled far down while the refresh is still running, and the wait below
        // passes only once the count is back at 11 and the spinner has stopped.
        pullToRefresh(refresh);
        list.scrollBy(0, 100_000);

        waitUntil(() -> list.getAdapter().getItemCount() == 11 && !refresh.isRefreshing());
    }
}
