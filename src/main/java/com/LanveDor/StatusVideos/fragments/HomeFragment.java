/*
 * Shows a home feed made of a capped set of recent statuses above a paged list of feed items
 * requested with the "created" argument, with ad placeholders spaced through it. Loading runs in
 * two steps: loadRecentStatuses fetches the statuses and, on a successful response, calls
 * loadHomeItems for the first feed page, which always starts with a header row; loadMore then
 * appends later pages when a downward scroll reaches the end. The items and statuses lists are
 * given to the adapter once and refilled in place, while page, adCounter and canLoadMore carry
 * paging state that refresh and retry reset. Loading starts as soon as the view is created, not
 * when the fragment becomes visible.
 */
package com.LanveDor.StatusVideos.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.LanveDor.StatusVideos.R;
import com.LanveDor.StatusVideos.adapters.StatusVideoAdapter;
import com.LanveDor.StatusVideos.api.ApiClient;
import com.LanveDor.StatusVideos.api.ApiService;
import com.LanveDor.StatusVideos.model.FeedItem;
import com.LanveDor.StatusVideos.model.Status;
import com.LanveDor.StatusVideos.storage.Preferences;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeFragment extends Fragment {

    private View rootView;
    private AlertDialog loadingDialog;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private LinearLayout errorLayout, loadingLayout;
    private boolean loaded;
    /**
     * Zero-based index of the next feed page; loadHomeItems and loadMore both read it and raise it
     * by one only after a non-empty page.
     */
    private Integer page = 0;
    /**
     * Replaced in onCreateView by the stored language before any request is made.
     */
    private String language = "0";
    private RelativeLayout loadMoreLayout;
    private Button retryButton;
    private Preferences sessionStore;
    private int firstVisibleItem, visibleItemCount, totalItemCount;
    /**
     * Cleared when a scroll triggers loadMore and set again only by a non-empty page, so at most
     * one page request runs at a time.
     */
    private boolean canLoadMore = true;
    private List<FeedItem> items = new ArrayList<>();
    /**
     * Holds at most ten statuses, plus a trailing null when the server returned more.
     */
    private List<Status> statuses = new ArrayList<>();
    private StatusVideoAdapter adapter;
    /**
     * adCounter carries over from one page to the next, so ad spacing continues across page
     * boundaries.
     */
    private Integer adCounter = 0, adInterval = 8;
    private Boolean adsEnabled = false;

    public HomeFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        sessionStore = new Preferences(getActivity().getApplicationContext());
        language = sessionStore.getString("LANGUAGE_DEFAULT");

        initViews();
        setupListeners();

        // Starts the two-step load at once; initViews and setupListeners must already have run,
        // since the load touches the views and the adapter they set up.
        loadRecentStatuses();

        return rootView;
    }

    private void setupListeners() {

        // Refresh and retry reset identically: both lists emptied, the adapter notified, ad
        // spacing and paging back to zero, then the two-step load restarted.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                statuses.clear();
                items.clear();
                adapter.notifyDataSetChanged();
                adCounter = 0;
                page = 0;
                canLoadMore = true;
                loadRecentStatuses();
            }
        });


        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statuses.clear();
                items.clear();
                adapter.notifyDataSetChanged();
                page = 0;
                adCounter = 0;
                canLoadMore = true;
                loadRecentStatuses();
            }
        });

    }


    private void initViews() {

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

        loadMoreLayout = rootView.findViewById(R.id.relative_layout_load_more);
        retryButton = rootView.findViewById(R.id.button_try_again);
        refreshLayout = rootView.findViewById(R.id.swipe_refreshl_status_fragment);
        errorLayout = rootView.findViewById(R.id.linear_layout_page_error);
        loadingLayout = rootView.findViewById(R.id.linear_layout_load_status_fragment);
        recyclerView = rootView.findViewById(R.id.recycler_view_status_fragment);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(recyclerView);
        builder.setView(R.layout.dialog_view);
        loadingDialog = builder.create();

        // The adapter takes the items and statuses lists; these fields are never reassigned, so
        // every load clears and refills the same lists.
        adapter = new StatusVideoAdapter(items, statuses, getActivity(), loadingDialog);

        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Pages only on downward scrolls once the first visible position plus the visible
                // row count reaches the total; clearing canLoadMore first keeps a second request
                // from starting while one is in flight.
                if (dy > 0) {
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    totalItemCount = layoutManager.getItemCount();
                    visibleItemCount = layoutManager.getChildCount();

                    if (canLoadMore) {
                        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                            canLoadMore = false;
                            loadMore();
                        }
                    }
                }
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show the options menu
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false lets the selection continue to other handlers, so this fragment handles
        // no menu item itself.
        return false;
    }

    /**
     * Hides the list and shows the loading layout while statuses are fetched. A successful
     * response, even an empty one, moves on to loadHomeItems; only an unsuccessful response or a
     * transport failure stops the chain and shows the error layout.
     */
    public void loadRecentStatuses(){

            recyclerView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
            refreshLayout.setRefreshing(true);

            Call<List<Status>> data = ApiClient
                    .getClient().create(ApiService.class)
                    .getStatuses();

            data.enqueue(new Callback<List<Status>>() {
                @Override
                public void onResponse(Call<List<Status>> call, Response<List<Status>> response) {

                    refreshLayout.setRefreshing(false);

                    if (response.isSuccessful()) {
                        // An empty body leaves statuses as the caller left it, which after refresh
                        // or retry is empty.
                        if (response.body().size() !=0 ){
                            statuses.clear();
                            for (int index = 0; index < response.body().size(); index++) {
                                // Keeps the first ten statuses; an eleventh entry adds a null
                                // marker and stops the loop. For 15 statuses the list ends with 10
                                // entries plus null, 11 in all; for exactly 10, no null is added.
                                if (index < 10){
                                    statuses.add(response.body().get(index));
                                }else {
                                    statuses.add(null);
                                    break;
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                        loadHomeItems();
                    }else {
                        recyclerView.setVisibility(View.GONE);
                        loadingLayout.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFailure(Call<List<Status>> call, Throwable t) {
                    recyclerView.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                    refreshLayout.setRefreshing(false);
                }

            });

    }

    /**
     * Appends the next page below the current rows with the same ad spacing as loadHomeItems.
     * canLoadMore is set true again only for a non-empty page, so an empty page, an unsuccessful
     * response or a failure stops paging until refresh or retry.
     */
    public void loadMore(){

        loadMoreLayout.setVisibility(View.VISIBLE);

        Call<List<FeedItem>> data = ApiClient
                .getClient().create(ApiService.class)
                .getFeed(page, "created", language);

        data.enqueue(new Callback<List<FeedItem>>() {
            @Override
            public void onResponse(Call<List<FeedItem>> call, Response<List<FeedItem>> response) {

                if (response.isSuccessful()){

                    if (response.body().size() == 0){
                    }else {
                        for (int index = 0; index < response.body().size() ; index++){

                                items.add(response.body().get(index));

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
                        page = page + 1;
                        canLoadMore = true;

                    }
                }
                loadMoreLayout.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<List<FeedItem>> call, Throwable t) {
                loadMoreLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Replaces items with a type 1 header followed by the first feed page, requested at the
     * current page value, which callers reset to zero before the chain starts.
     */
    public void loadHomeItems(){

        refreshLayout.setRefreshing(true);

        Call<List<FeedItem>> data = ApiClient
                .getClient().create(ApiService.class)
                .getFeed(page, "created", language);

        data.enqueue(new Callback<List<FeedItem>>() {
            @Override
            public void onResponse(Call<List<FeedItem>> call, Response<List<FeedItem>> response) {

                // checkResponse receives every response before any success check.
                ApiClient.checkResponse(getActivity(), response);

                refreshLayout.setRefreshing(false);

                // Cleared and given the header on each response, so the header sits at index 0 and
                // a repeated load cannot duplicate rows.
                items.clear();
                FeedItem headerItem = new FeedItem();
                headerItem.setViewType(1);
                items.add(headerItem);

                if (response.isSuccessful()){
                    // An empty successful page still makes the list visible and leaves page
                    // unchanged.
                    if (response.body().size() == 0){
                    }else {
                        for (int index = 0; index < response.body().size() ; index++){

                            items.add(response.body().get(index));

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
                        // After a reset, page goes from 0 to 1 here, so the first loadMore asks
                        // for the second page.
                        page = page + 1;
                        loaded = true;

                    }
                    recyclerView.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.GONE);
                }else {
                    // An unsuccessful response and a transport failure both hide the list and show
                    // the error layout, whose retry button restarts the two-step load.
                    recyclerView.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<List<FeedItem>> call, Throwable t) {
                recyclerView.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                refreshLayout.setRefreshing(false);

            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Defers only to the base class, so visibility changes never reload this feed.
        super.setUserVisibleHint(isVisibleToUser);
    }
}
