/*
 * Checks the Home and Popular pages against answers from the test server. It covers which rows the
 * lists build, where ad rows go, what failed responses do, and paging on scroll. Each test
 * registers its answers before launch so that the first requests find them. Tests wait for row
 * counts with waitUntil and then inspect the rows through the adapter's view types.
 */
package com.LanveDor.StatusVideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.LanveDor.StatusVideos.fragments.HomeFragment;
import com.LanveDor.StatusVideos.fragments.PopularFragment;
import com.LanveDor.StatusVideos.storage.Preferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The Home and Popular pages of MainActivity, started as the launcher. */
public class FeedsTest extends AppHarness {

    /**
     * For example, statuses(2) gives two items titled "status 0" and "status 1".
     */
    private static String statuses(int count) {
        StringBuilder json = new StringBuilder("[");
        for (int n = 0; n < count; n++) {
            json.append(n == 0 ? "" : ",").append("{\"title\":\"status ").append(n).append("\"}");
        }
        return json.append("]").toString();
    }

    private View home;

    private RecyclerView.Adapter<?> startHome(int expectedRows) throws Exception {
        final Activity activity = launch().get();
        home = page(activity, HomeFragment.class);
        final RecyclerView.Adapter<?> adapter = adapter(home, R.id.recycler_view_status_fragment);
        // The row count is the only sign of readiness, so callers pass the full expected total,
        // header and ads included.
        waitUntil(() -> adapter.getItemCount() == expectedRows);
        return adapter;
    }

    @Test
    public void homeShowsStatusesHeaderThenFirstPageWithAdAfterEighthRow() throws Exception {
        answer("/statuses", 200, statuses(15));
        answer("/videos?page=0&order=created", 200, videos("new ", 10, 2));

        // 12 rows: the header, ten videos and one ad. Rows 1 to 8 are videos, the ad is row 9, and
        // videos follow at rows 10 and 11.
        RecyclerView.Adapter<?> adapter = startHome(12);

        assertEquals(1, adapter.getItemViewType(0));
        assertEquals(9, viewTypes(adapter).lastIndexOf(3));
        RecyclerView list = home.findViewById(R.id.recycler_view_status_fragment);
        LinearLayout cells = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.linear_layout_cells);
        // Fifteen statuses give eleven cells: the first ten, "status 0" to "status 9", then the
        // More cell.
        assertEquals(11, cells.getChildCount());
        assertEquals("status 9", ((TextView) cells.getChildAt(9)).getText().toString());
        assertEquals("More", ((TextView) cells.getChildAt(10)).getText().toString());
        TextView title = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.text_view_title);
        assertEquals("new 0", title.getText().toString());
    }

    @Test
    public void unsuccessfulStatusesShowErrorAndAskForNoFeed() throws Exception {
        answer("/statuses", 500, "");
        home = page(launch().get(), HomeFragment.class);

        waitUntil(() -> home.findViewById(R.id.linear_layout_page_error).getVisibility() == View.VISIBLE);
        // A failed statuses call stops the load before the feed is asked for.
        assertFalse(requested("/videos?page=0&order=created"));
    }

    @Test
    public void subscribedMeansNoAdRows() throws Exception {
        new Preferences(RuntimeEnvironment.getApplication()).setString("SUBSCRIBED", "TRUE");
        answer("/videos?page=0&order=created", 200, videos("new ", 10, 2));

        // 11 rows, the header and ten videos, because the SUBSCRIBED preference turns ad rows off.
        RecyclerView.Adapter<?> adapter = startHome(11);

        assertFalse(viewTypes(adapter).contains(3));
    }

    @Test
    public void tryAgainReloadsFromPageZero() throws Exception {
        answer("/statuses", 500, "");
        home = page(launch().get(), HomeFragment.class);
        waitUntil(() -> home.findViewById(R.id.linear_layout_page_error).getVisibility() == View.VISIBLE);

        // Cleared so that statuses now gets the default empty list and succeeds.
        answers.clear();
        answer("/videos?page=0&order=created", 200, videos("new ", 3, 2));
        home.findViewById(R.id.button_try_again).performClick();

        final RecyclerView.Adapter<?> adapter = adapter(home, R.id.recycler_view_status_fragment);
        // Four rows: the header and the three videos of page 0, asked for again from the start.
        waitUntil(() -> adapter.getItemCount() == 4);
        assertEquals(View.GONE, home.findViewById(R.id.linear_layout_page_error).getVisibility());
        assertTrue(requested("/videos?page=0&order=created"));
    }

    @Test
    public void popularAsksForDownloadsAndAppendsNextPageOnScrollingToTheEnd() throws Exception {
        answer("/videos?page=0&order=downloads", 200, videos("top ", 10, 2));
        answer("/videos?page=1&order=downloads", 200, videos("next ", 10, 3));
        Activity activity = launch().get();
        View popular = page(activity, PopularFragment.class);
        final RecyclerView list = popular.findViewById(R.id.recycler_view_popular_fragment);
        // Popular has no header: ten videos plus one ad after the eighth make 11 rows.
        waitUntil(() -> list.getAdapter().getItemCount() == 11);

        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        // Popular is made the current page first, then the list is scrolled far past its end to
        // reach the last row.
        list.scrollBy(0, 100_000);

        waitUntil(() -> list.getAdapter().getItemCount() == 22);
        // Ads follow every eight videos counted across pages, not per page. Page 1's first six
        // videos finish the second run of eight, so its ad is row 17, and four more videos bring
        // the total to 22.
        assertEquals(3, list.getAdapter().getItemViewType(8));
        assertEquals(3, list.getAdapter().getItemViewType(17));
    }

    @Test
    public void anUnsuccessfulNextPageHidesTheLoadMoreIndicator() throws Exception {
        answer("/videos?page=0&order=created", 200, videos("new ", 10, 2));
        answer("/videos?page=1&order=created", 500, "");
        // 12 rows, as on Home with ten videos.
        startHome(12);

        ((RecyclerView) home.findViewById(R.id.recycler_view_status_fragment)).scrollBy(0, 100_000);

        // Both must hold: the next page was asked for, and its failure left the load-more
        // indicator hidden.
        waitUntil(() -> requested("/videos?page=1&order=created")
                && home.findViewById(R.id.relative_layout_load_more).getVisibility() == View.GONE);
    }

    @Test
    public void popularShownBeforeItsViewExistsLoadsOnceItDoes() throws Exception {
        answer("/videos?page=0&order=downloads", 200, videos("top ", 3, 2));
        FragmentActivity main = (FragmentActivity) launch().get();
        PopularFragment popular = new PopularFragment();
        // What a pager does for its current page before adding it.
        popular.setUserVisibleHint(true);
        // commitNow creates the view at once, on a fragment whose visible hint was set while it
        // had no view.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, popular).commitNow();

        final RecyclerView.Adapter<?> adapter = adapter(popular.getView(), R.id.recycler_view_popular_fragment);
        // Three videos are fewer than eight, so no ad row is added.
        waitUntil(() -> adapter.getItemCount() == 3);
    }
}
