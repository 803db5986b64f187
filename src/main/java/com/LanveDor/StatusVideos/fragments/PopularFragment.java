/*
 * Shows a vertically scrolling list of feed items, requested page by page with sort key
 * "downloads" and the language stored in preferences, with ad placeholder rows mixed in at a fixed
 * spacing. onCreateView builds the views, wires the listeners and calls refreshVideos, which
 * replaces the list with the response for the current page. Scrolling to the end calls
 * loadMoreVideos, which appends the next page. Both paths share page, adCounter and canLoadMore,
 * and a page counts as consumed only when a non-empty body arrives. Swipe-to-refresh and the retry
 * button reset all three before reloading.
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
import com.LanveDor.StatusVideos.storage.Preferences;
import com.LanveDor.StatusVideos.api.ApiClient;
import com.LanveDor.StatusVideos.api.ApiService;
import com.LanveDor.StatusVideos.model.FeedItem;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

public class PopularFragment extends Fragment
{
    private View rootView;
    /**
     * Scroll measurements written by the scroll listener on each downward scroll and read right
     * away to decide whether the end of the list is on screen.
     */
    private int visibleItemCount, firstVisibleItem, totalItemCount;
    private RecyclerView recyclerView;
    private RelativeLayout loadMoreLayout;
    private Button tryAgainButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayoutManager layoutManager;
    /**
     * Zero-based index of the next page to request; it goes up by one only after a successful
     * non-empty response.
     */
    private Integer page = 0;
    private String language = "0";
    /**
     * loaded turns true after the first non-empty refresh and stops setUserVisibleHint from
     * reloading; canLoadMore gates the scroll trigger so that one load-more request runs at a
     * time.
     */
    private boolean loaded = false, canLoadMore = true;
    private Preferences preferences;
    private LinearLayout errorLayout, loadingLayout;
    private StatusVideoAdapter adapter;
    private List<FeedItem> videos = new ArrayList<>();
    private AlertDialog loadingDialog;

    /**
     * adCounter counts feed items since the last ad row and is not reset between pages, so the
     * spacing carries across page boundaries; adInterval is the number of feed items between ads.
     */
    private Integer adCounter = 0, adInterval = 8;
    private Boolean adsEnabled = false;

    private void setListeners()
    {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Restarts from the first page and clears the ad spacing, so the reloaded list
                // places ads as it did on the first load.
                page = 0;
                canLoadMore = true;
                adCounter = 0;
                refreshVideos();
            }
        });
        tryAgainButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                page = 0;
                adCounter = 0;
                canLoadMore = true;
                refreshVideos();
            }
        });
    }

    private void initViews()
    {
        // Ads are on only when the resource string is exactly "true"; the interval resource must
        // then parse as an integer, or Integer.parseInt throws here.
        if (getResources().getString(R.string.FACEBOOK_ADS_ENABLED_NATIVE).equals("true"))
        {
            //Carregar anuncios a cada X numero de Posts
            adsEnabled = true;
            adInterval = Integer.parseInt(getResources().getString(R.string.FACEBOOK_ADS_ITEM_BETWWEN_ADS));
        }

        Preferences prefs = new Preferences(getActivity().getApplicationContext());

        // A subscribed user gets no ad rows even when the resource turns them on, because this
        // check runs after the resource check.
        if (prefs.getString("SUBSCRIBED").equals("TRUE"))
        {
            adsEnabled = false;
        }

        loadMoreLayout = rootView.findViewById(R.id.relative_layout_load_more);
        tryAgainButton = rootView.findViewById(R.id.button_try_again);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refreshl_popular_fragment);
        errorLayout = rootView.findViewById(R.id.linear_layout_page_error);
        loadingLayout = rootView.findViewById(R.id.linear_layout_load_popular_fragment);
        recyclerView = rootView.findViewById(R.id.recycler_view_popular_fragment);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(recyclerView);
        builder.setView(R.layout.dialog_view);
        loadingDialog = builder.create();

        // The adapter holds the same videos list that the callbacks fill, so each change to it is
        // drawn after notifyDataSetChanged.
        adapter = new StatusVideoAdapter(videos, null, getActivity(), loadingDialog, true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                // Only downward scrolls are checked, so scrolling up or a pass with dy of zero
                // never starts a load.
                if (dy > 0)
                {
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    totalItemCount = layoutManager.getItemCount();
                    visibleItemCount = layoutManager.getChildCount();

                    if (canLoadMore)
                    {
                        // True once the last item is on screen: for example, first visible 15 with
                        // 5 visible children and 20 items gives 20 >= 20 and starts a load.
                        if (firstVisibleItem + visibleItemCount >= totalItemCount)
                        {
                            // Cleared before the request so further scroll events send no
                            // duplicates. It is set back to true only when a non-empty page
                            // arrives, so an empty page or a failure ends paging until refresh or
                            // retry resets it.
                            canLoadMore = false;
                            loadMoreVideos();
                        }
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_popular, container, false);
        // The language must be read before initViews and refreshVideos, because the request sends
        // it.
        preferences = new Preferences(getActivity().getApplicationContext());
        language = preferences.getString("LANGUAGE_DEFAULT");
        initViews();
        setListeners();
        refreshVideos();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returning false handles no menu item here and leaves the selection to other handlers.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Makes the fragment take part in the host's options menu, so onCreateOptionsMenu gets
        // called.
        setHasOptionsMenu(true);
    }

    public void loadMoreVideos()
    {
        // The load-more indicator is hidden again in both callbacks, whether or not a page
        // arrived.
        loadMoreLayout.setVisibility(View.VISIBLE);
        ApiService api = ApiClient.getClient().create(ApiService.class);
        Call<List<FeedItem>> call = api.getFeed(page, "downloads", language);
        call.enqueue(new Callback<List<FeedItem>>()
        {
            @Override
            public void onResponse(Call<List<FeedItem>> call, Response<List<FeedItem>> response)
            {
                if (response.isSuccessful())
                {
                    //Verifico o result code
                    if (response.body().size() != 0)
                    {
                        // Items are appended in order. With ads on and an interval of 8, a page of
                        // 10 items gets an ad row after its 8th item and leaves adCounter at 2, so
                        // the next page gets its ad after its 6th item.
                        for (int i = 0; i < response.body().size(); i++)
                        {
                            videos.add(response.body().get(i));

                            if (adsEnabled)
                            {
                                adCounter++;
                                if (adCounter == adInterval)
                                {
                                    adCounter = 0;
                                    FeedItem adItem = new FeedItem();
                                    adItem.setViewType(3);
                                    videos.add(adItem);
                                }
                            }
                        }

                        adapter.notifyDataSetChanged();
                        // The page index and the scroll trigger move on only here, after new rows
                        // were added.
                        page++;
                        canLoadMore = true;
                    }
                }
                loadMoreLayout.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<List<FeedItem>> call, Throwable t)
            {
                loadMoreLayout.setVisibility(View.GONE);
            }
        });
    }

    public void refreshVideos()
    {
        // Hides the list and shows the loading view and spinner until the callback chooses between
        // the list and the error view.
        recyclerView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(true);
        ApiService api = ApiClient.getClient().create(ApiService.class);
        Call<List<FeedItem>> call = api.getFeed(page, "downloads", language);
        call.enqueue(new Callback<List<FeedItem>>()
        {
            @Override
            public void onResponse(Call<List<FeedItem>> call, Response<List<FeedItem>> response)
            {
                // Every response goes to ApiClient.checkResponse before the success test,
                // including non-success statuses.
                ApiClient.checkResponse(getActivity(), response);
                if (response.isSuccessful())
                {
                    // On success the list is replaced rather than appended to: it is cleared even
                    // when the body is empty, which leaves an empty list on screen.
                    videos.clear();
                    //Verifico o result code
                    if (response.body().size() != 0)
                    {
                        for (int i = 0; i < response.body().size(); i++)
                        {
                            videos.add(response.body().get(i));

                            if (adsEnabled)
                            {
                                adCounter++;
                                if (adCounter == adInterval)
                                {
                                    adCounter = 0;
                                    FeedItem adItem = new FeedItem();
                                    adItem.setViewType(3);
                                    videos.add(adItem);
                                }
                            }
                        }
                        // page and loaded change only for a non-empty page, so an empty first
                        // result keeps loaded false and a later visibility change requests again.
                        page++;
                        loaded = true;
                    }
                    adapter.notifyDataSetChanged();
                    recyclerView.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.GONE);
                }
                else
                {
                    // A non-success HTTP status here and a transport failure in onFailure both end
                    // in the error view with its retry button.
                    recyclerView.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                }
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<List<FeedItem>> call, Throwable t)
            {
                recyclerView.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads on becoming visible only while no non-empty page has arrived yet. Before the view
        // exists, onCreateView does the first load.
        if (isVisibleToUser && !loaded && getView() != null)
        {
            refreshVideos();
        }
    }
}
