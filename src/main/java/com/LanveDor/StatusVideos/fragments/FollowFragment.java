/*
 * Shows a paged feed from the accounts the signed-in user follows, topped by a strip of those
 * followings, or a login prompt when no one is signed in. Loading runs as a fixed chain:
 * loadFollowed fetches the followings and then always hands off to loadFirstPage, and later pages
 * come from loadNextPage when a downward scroll reaches the last row. The items and
 * followedStatuses lists are handed to the adapter once, so every load changes them in place and
 * then notifies the adapter. The page, adCounter, canLoadMore and loaded fields carry paging state
 * between these calls. Refresh, retry, checkLogin and a visible hint while nothing has loaded each
 * clear both lists and reset page and canLoadMore before restarting the chain.
 */
package com.LanveDor.StatusVideos.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.LanveDor.StatusVideos.R;
import com.LanveDor.StatusVideos.adapters.StatusVideoAdapter;
import com.LanveDor.StatusVideos.api.ApiClient;
import com.LanveDor.StatusVideos.api.ApiService;
import com.LanveDor.StatusVideos.model.FeedItem;
import com.LanveDor.StatusVideos.model.Video;
import com.LanveDor.StatusVideos.storage.Preferences;
import com.LanveDor.StatusVideos.ui.Activities.LoginActivity;
import com.LanveDor.StatusVideos.ui.Activities.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FollowFragment extends Fragment {
    private View rootView;
    private  ImageView emptyImage;
    private Preferences sessionStore;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayoutManager layoutManager;
    private RelativeLayout loadMoreLayout, loggedInLayout;
    private LinearLayout errorLayout, loggedOutLayout;
    private Button retryButton, loginButton;
    /**
     * Snapshot of the layout manager taken on each downward scroll to decide whether the last row
     * is on screen.
     */
    private int firstVisibleItem, visibleItemCount, totalItemCount;
    private String language;
    /**
     * canLoadMore gates paging to one request at a time: a triggering scroll clears it, and only a
     * non-empty next page sets it back, so an empty or failed page stops paging until a reset.
     * loaded becomes true only after a non-empty first page.
     */
    private Boolean loaded = false, canLoadMore = true;
    /**
     * Zero-based index of the next feed page to request; it advances by one only after a page with
     * at least one item.
     */
    private Integer page = 0;
    private Integer userId;
    private AlertDialog loadingDialog;
    private List<FeedItem> items = new ArrayList<>();
    /**
     * adCounter counts feed rows since the last ad placeholder and keeps counting across pages;
     * adInterval stays 8 unless resources enable native ads and supply their own interval.
     */
    private Integer adCounter = 0, adInterval = 8;
    private Boolean adsEnabled = false;
    private List<Video> followedStatuses = new ArrayList<>();
    private StatusVideoAdapter adapter;


    public FollowFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // language is read only here and sent with every feed request, so a changed language
        // setting takes effect only when the view is created again.
        rootView= inflater.inflate(R.layout.fragment_follow, container, false);
        sessionStore = new Preferences(getActivity().getApplicationContext());
        language = sessionStore.getString("LANGUAGE_DEFAULT");

        // initViews must run before setupListeners, because the listeners are attached to views
        // that initViews looks up.
        initViews();
        setupListeners();
        return rootView;
    }


    /**
     * Re-reads the login flag; when it is "TRUE" it shows the signed-in layout and restarts the
     * whole chain from page zero with a fresh userId, and any other value only swaps to the
     * logged-out layout, leaving the lists untouched.
     */
    public void checkLogin(){

        try {
            Preferences sessionStore = new Preferences(getActivity().getApplicationContext());
            String isLogged = sessionStore.getString("LOGGED");

            if (isLogged.equals("TRUE")){
                loggedInLayout.setVisibility(View.VISIBLE);
                loggedOutLayout.setVisibility(View.GONE);

                // parseInt throws NumberFormatException if the stored id is not a decimal integer,
                // and only NullPointerException is caught below.
                userId = Integer.parseInt(sessionStore.getString("ID_USER"));
                page = 0;
                adCounter = 0;
                canLoadMore = true;
                items.clear();
                followedStatuses.clear();
                loadFollowed();

            }else {
                loggedInLayout.setVisibility(View.GONE);
                loggedOutLayout.setVisibility(View.VISIBLE);
            }

        }catch (NullPointerException e){
            // Any NullPointerException raised in the check lands here and opens a new
            // MainActivity, finishing the current one.
            Intent i = new Intent(getContext(), MainActivity.class);
            startActivity(i);
            getActivity().finish();
        }
    }

    /**
     * Reads the ad settings, binds the views, builds the adapter over the shared lists, installs
     * scroll paging and sets the layouts for the current login state, without starting any
     * request.
     */
    public void initViews() {

        // Ads turn on only when the resource string is exactly "true"; the interval resource must
        // then parse as an integer or parseInt throws.
        if (getResources().getString(R.string.FACEBOOK_ADS_ENABLED_NATIVE).equals("true")){
            adsEnabled = true;
            adInterval = Integer.parseInt(getResources().getString(R.string.FACEBOOK_ADS_ITEM_BETWWEN_ADS));
        }

        Preferences sessionStore = new Preferences(getActivity().getApplicationContext());
        // Runs after the resource check, so a subscribed user has ads off whatever the resources
        // say.
        if (sessionStore.getString("SUBSCRIBED").equals("TRUE")) {
            adsEnabled = false;
        }

        emptyImage = rootView.findViewById(R.id.imageView_empty_follow);
        loggedInLayout = rootView.findViewById(R.id.relative_layout_follow_fragment);
        refreshLayout = rootView.findViewById(R.id.swipe_refreshl_follow_fragment);
        recyclerView = rootView.findViewById(R.id.recycle_view_follow_fragment);
        loadMoreLayout = rootView.findViewById(R.id.relative_layout_load_more);
        loggedOutLayout = rootView.findViewById(R.id.linear_layout_follow_fragment_me);
        errorLayout = rootView.findViewById(R.id.linear_layout_page_error);
        retryButton = rootView.findViewById(R.id.button_try_again);
        loginButton = rootView.findViewById(R.id.button_login_nav_follow_fragment);

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(refreshLayout);
        builder.setView(R.layout.dialog_view);
        loadingDialog = builder.create();

        // The adapter is given items and followedStatuses here and these fields are never
        // reassigned, so every later load clears and refills these same lists and then notifies
        // it.
        adapter = new StatusVideoAdapter(items, null,
                getActivity(), loadingDialog,  false,false, followedStatuses);

        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger paging. With 12 as the first visible position,
                // 5 visible rows and 17 rows in all, 12 + 5 >= 17 holds, so the last row is
                // showing and the next page is requested.
                if (dy > 0) {
                    firstVisibleItem =  layoutManager.findFirstVisibleItemPosition();
                    totalItemCount =  layoutManager.getItemCount();
                    visibleItemCount = layoutManager.getChildCount();

                    if (canLoadMore) {
                        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                            // Cleared before the request starts, so scroll events arriving while
                            // the call is in flight cannot start a second page.
                            canLoadMore = false;
                            loadNextPage();
                        }
                    }
                }
            }
        });


        Preferences preferences = new Preferences(getActivity().getApplicationContext());
        String isLogged = preferences.getString("LOGGED");


        // Only sets the layouts and userId; rows arrive later through setUserVisibleHint or
        // checkLogin.
        if (isLogged.equals("TRUE")){
            userId = Integer.parseInt(preferences.getString("ID_USER"));
            loggedOutLayout.setVisibility(View.GONE);
            loggedInLayout.setVisibility(View.VISIBLE);
        }else {
            loggedOutLayout.setVisibility(View.VISIBLE);
            loggedInLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Followings are fetched before the feed so their strip lands at index 0, ahead of every feed
     * row. The strip is added only for a non-empty list. Every response, and a transport failure,
     * goes on to loadFirstPage, so the feed loads without the strip when followings fail.
     */
    public void loadFollowed() {

        Call<List<Video>> data = ApiClient
                .getClient().create(ApiService.class)
                .getFollowings(userId);
        data.enqueue(new Callback<List<Video>>() {
            @Override
            public void onResponse(Call<List<Video>> call, Response<List<Video>> response) {

              if (response.isSuccessful()) {
                 if (response.body().size() > 0){
                     FeedItem followedItem = new FeedItem();
                     followedItem.setViewType(4);
                     items.add(followedItem);
                     // Copied one by one into the list the adapter was built with; the strip row
                     // itself holds nothing but view type 4.
                     for (int index = 0 ; index < response.body().size(); index++){
                         followedStatuses.add(response.body().get(index));
                     }
                     adapter.notifyDataSetChanged();
                 }
             }
              loadFirstPage();

            }

            @Override
            public void onFailure(Call<List<Video>> call, Throwable t) {
                loadFirstPage();
            }
        });
    }


    /**
     * Requests the current page and appends to items, so callers must reset page, adCounter and
     * the lists first. An empty first page shows the empty image and leaves loaded false, so the
     * next setUserVisibleHint(true) tries again.
     */
    private void loadFirstPage() {

        errorLayout.setVisibility(View.GONE);
        refreshLayout.setRefreshing(true);
        // Notifies first so that lists the caller just cleared are shown empty while the request
        // is in flight.
        adapter.notifyDataSetChanged();

        Call<List<FeedItem>> data = ApiClient
                .getClient().create(ApiService.class)
                .getFollowingFeed(page, language, userId);

        data.enqueue(new Callback<List<FeedItem>>() {
            @Override
            public void onResponse(Call<List<FeedItem>> call, Response<List<FeedItem>> response) {

                if (response.isSuccessful()) {

                    if (response.body().size() == 0) {
                        recyclerView.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.GONE);
                        emptyImage.setVisibility(View.VISIBLE);

                    } else {

                        for (int index = 0; index < response.body().size(); index++) {

                            items.add(response.body().get(index));

                            // With adInterval 8 and adCounter at 0, a 10-item page gets a type 3
                            // placeholder right after its eighth item and ends with adCounter at
                            // 2, so on the next page the placeholder follows its sixth item.
                            if (adsEnabled){
                                adCounter = adCounter + 1;
                                if (adCounter == adInterval){
                                    adCounter = 0;
                                    // ad placeholder
                                    FeedItem adItem = new FeedItem();
                                    adItem.setViewType(3);
                                    items.add(adItem);
                                }
                            }
                        }

                        adapter.notifyDataSetChanged();
                        // page advances only here, so an unsuccessful or failed first page is
                        // requested again at the same index.
                        page = page + 1;
                        // Once set, later visible hints no longer restart the chain.
                        loaded = true;
                        recyclerView.setVisibility(View.VISIBLE);
                        errorLayout.setVisibility(View.GONE);
                        emptyImage.setVisibility(View.GONE);
                    }
                } else {
                    // An unsuccessful response and a transport failure both hide the list and show
                    // the error layout, whose retry button restarts from page zero.
                    recyclerView.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                    emptyImage.setVisibility(View.GONE);

                }
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<List<FeedItem>> call, Throwable t) {

                recyclerView.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                emptyImage.setVisibility(View.GONE);

                refreshLayout.setRefreshing(false);

            }
        });

    }

    /**
     * Appends the page at the current index below the existing rows, with the same ad spacing as
     * loadFirstPage, while the load-more footer shows. Only a non-empty page sets canLoadMore back
     * to true, so an empty page, an unsuccessful response or a failure leaves paging stopped until
     * refresh, retry or another reset.
     */
    private void loadNextPage() {

        loadMoreLayout.setVisibility(View.VISIBLE);

        Call<List<FeedItem>> data = ApiClient
                .getClient().create(ApiService.class)
                .getFollowingFeed(page, language, userId);

        data.enqueue(new Callback<List<FeedItem>>() {
            @Override
            public void onResponse(Call<List<FeedItem>> call, Response<List<FeedItem>> response) {

                if (response.isSuccessful()) {

                    if (response.body().size() == 0) {
                    } else {

                        for (int index = 0; index < response.body().size(); index++) {

                            items.add(response.body().get(index));

                            if (adsEnabled) {
                                adCounter = adCounter + 1;
                                if (adCounter == adInterval) {
                                    adCounter = 0;
                                    // ad placeholder
                                    FeedItem adItem = new FeedItem();
                                    adItem.setViewType(3);
                                    items.add(adItem);
                                }
                            }
                        }

                        adapter.notifyDataSetChanged();
                        page = page + 1;
                        canLoadMore = true;
                    }
                }

                // The footer is hidden on every response, including unsuccessful and empty ones.
                loadMoreLayout.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<List<FeedItem>> call, Throwable t) {
                loadMoreLayout.setVisibility(View.GONE);
            }
        });

    }

    private void setupListeners(){

        // canLoadMore is cleared before loadNextPage, so when this listener and the one added in
        // initViews both handle the same scroll, only the first to pass the check requests a page.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    totalItemCount = layoutManager.getItemCount();
                    visibleItemCount = layoutManager.getChildCount();

                    if (canLoadMore) {
                        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                            canLoadMore = false;
                            loadNextPage();
                        }
                    }
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh and retry reset the same way: ad spacing and paging back to zero, both
                // lists emptied and the adapter told before loadFollowed restarts the chain with
                // the followings strip first.
                adCounter = 0;
                page = 0;
                canLoadMore = true;
                items.clear();
                followedStatuses.clear();
                adapter.notifyDataSetChanged();
                loadFollowed();
            }
        });


        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page = 0;
                adCounter = 0;
                canLoadMore = true;
                items.clear();
                followedStatuses.clear();
                adapter.notifyDataSetChanged();
                loadFollowed();
            }
        });



        // The click handler casts getActivity() to MainActivity before opening LoginActivity; any other type
        // throws ClassCastException.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).onLoginRequested();
                // LoginActivity is opened only after MainActivity has been told of the request.
                Intent i = new Intent(getActivity(), LoginActivity.class);
                startActivity(i);
            }
        });



    }

    /**
     * Maps each power of one thousand from 10^3 to 10^18 to a one-letter suffix, kept sorted by
     * key in a TreeMap; the largest key still fits in a long.
     */
    private static final NavigableMap<Long, String> UNIT_SUFFIXES = new TreeMap<>();

    static {
        UNIT_SUFFIXES.put(1_000L, "k");
        UNIT_SUFFIXES.put(1_000_000L, "M");
        UNIT_SUFFIXES.put(1_000_000_000L, "G");
        UNIT_SUFFIXES.put(1_000_000_000_000L, "T");
        UNIT_SUFFIXES.put(1_000_000_000_000_000L, "P");
        UNIT_SUFFIXES.put(1_000_000_000_000_000_000L, "E");
    }

    /**
     * Loads lazily: the chain starts only when the fragment becomes visible and no first page has
     * loaded, so once loaded the rows are kept across later visibility changes.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (!loaded) {
                page = 0;
                canLoadMore = true;
                items.clear();
                followedStatuses.clear();
                loadFollowed();
            }
        }
    }
}
