/*
 * Checks the Follow page and LoginActivity: signing in from the page, refusing an empty id, an
 * empty first page, and a failed followings call. Logged-in state is set either through the real
 * sign-in screen or by writing LOGGED and ID_USER to Preferences before launch.
 */
package com.LanveDor.StatusVideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.LanveDor.StatusVideos.fragments.FollowFragment;
import com.LanveDor.StatusVideos.storage.Preferences;
import com.LanveDor.StatusVideos.ui.Activities.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The Follow page of MainActivity and the sign-in stand-in. */
public class FollowTest extends AppHarness {

    private View showFollowPage(Activity main) {
        ViewPager pager = main.findViewById(R.id.view_pager);
        // Goes to Follow by way of Popular, as two swipes from Home would.
        pager.setCurrentItem(1);
        pager.setCurrentItem(2);
        return page(main, FollowFragment.class);
    }

    @Test
    public void signingInFromTheFollowPageShowsFollowedAccountsThenTheirFeed() throws Exception {
        answer("/followings?user=3", 200, "[{\"id\":1,\"name\":\"Ana\"},{\"id\":2,\"name\":\"Bruno\"}]");
        answer("/videos/following?page=0&language=&user=3", 200, videos("followed ", 10, 1));
        ActivityController<? extends Activity> main = launch();
        final View follow = showFollowPage(main.get());
        // While logged out, the page shows its sign-in panel.
        assertEquals(View.VISIBLE, follow.findViewById(R.id.linear_layout_follow_fragment_me).getVisibility());
        // The page's own load while logged out ends with its empty image.
        waitUntil(() -> follow.findViewById(R.id.imageView_empty_follow).getVisibility() == View.VISIBLE);

        follow.findViewById(R.id.button_login_nav_follow_fragment).performClick();
        // Robolectric records the started intent instead of running it, so the sign-in activity is
        // built from that intent by hand.
        Intent login = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        Activity signIn = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((EditText) signIn.findViewById(R.id.edit_text_account_id)).setText("3");
        signIn.findViewById(R.id.button_login).performClick();
        assertTrue(signIn.isFinishing());
        // Pausing and resuming MainActivity runs its onResume, which, after the page's
        // onLoginRequested, calls checkLogin on the Follow page.
        main.pause().resume();

        final RecyclerView list = follow.findViewById(R.id.recycle_view_follow_fragment);
        // 12 rows: the followed-accounts strip, ten videos and one ad. The answers are registered
        // only for user 3, the id typed above.
        waitUntil(() -> list.getAdapter().getItemCount() == 12);
        assertEquals(View.GONE, follow.findViewById(R.id.linear_layout_follow_fragment_me).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(4, list.getAdapter().getItemViewType(0));
        assertEquals(9, viewTypes(list.getAdapter()).lastIndexOf(3));
        LinearLayout cells = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.linear_layout_cells);
        // Two followed accounts in the answer give two cells in the strip.
        assertEquals(2, cells.getChildCount());
    }

    @Test
    public void anEmptyAccountIdIsRefusedAndStoresNothing() {
        Activity signIn = Robolectric.buildActivity(LoginActivity.class).setup().get();

        signIn.findViewById(R.id.button_login).performClick();

        assertFalse(signIn.isFinishing());
        assertEquals("Enter an account id", ShadowToast.getTextOfLatestToast());
        // Preferences gives empty text for keys never written, so these show that nothing was
        // stored.
        assertEquals("", new Preferences(signIn).getString("LOGGED"));
        assertEquals("", new Preferences(signIn).getString("ID_USER"));
    }

    @Test
    public void anEmptyFirstPageShowsTheEmptyImage() throws Exception {
        Preferences preferences = new Preferences(RuntimeEnvironment.getApplication());
        // Written before launch, so the page finds the user logged in on its first load.
        preferences.setString("LOGGED", "TRUE");
        preferences.setString("ID_USER", "4");

        final View follow = showFollowPage(launch().get());

        // No answer is registered, so the feed gets the default empty list.
        waitUntil(() -> follow.findViewById(R.id.imageView_empty_follow).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, follow.findViewById(R.id.relative_layout_follow_fragment).getVisibility());
        assertTrue(requested("/videos/following?page=0&language=&user=4"));
    }

    @Test
    public void unsuccessfulFollowingsStillLoadTheFeedAndARefreshEmptiesTheListAtOnce() throws Exception {
        Preferences preferences = new Preferences(RuntimeEnvironment.getApplication());
        preferences.setString("LOGGED", "TRUE");
        preferences.setString("ID_USER", "4");
        answer("/followings", 500, "");
        // Only page 0 is answered, and the feed call still runs even though followings fails with
        // a 500.
        answer("/videos/following?page=0", 200, videos("followed ", 10, 1));
        View follow = showFollowPage(launch().get());
        final RecyclerView list = follow.findViewById(R.id.recycle_view_follow_fragment);
        // 11 rows: with no followings there is no strip row, just ten videos and one ad.
        waitUntil(() -> list.getAdapter().getItemCount() == 11);

        final SwipeRefreshLayout refresh = follow.findViewById(R.id.swipe_refreshl_follow_fragment);
        pullToRefresh(refresh);
        // The list is scrolled right after the pull, while the refresh is still in flight.
        list.scrollBy(0, 100_000);

        // Ending at 11 rows with the spinner off means the refresh replaced the list with page 0
        // again rather than adding to the old rows.
        waitUntil(() -> list.getAdapter().getItemCount() == 11 && !refresh.isRefreshing());
    }
}
