/*
 * Shows the video list of one user, chosen by the "user" argument, fetched page by page and padded
 * with ad placeholder rows at a fixed spacing. When that id equals the signed-in id stored in
 * preferences, the request goes to getMyVideos; otherwise it goes to getUserVideos with sort
 * "created" and the stored language. onCreateView reads the ids and language, prepares the views
 * in a loading state and calls fetchVideos. Scrolling to the end calls loadMoreVideos. Both append
 * to the same list and share page, adCounter and canLoadMore, which refresh and retry reset after
 * emptying the list.
 */
package com.LanveDor.StatusVideos.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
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

public class SearchFragment extends Fragment
{
    private List<FeedItem> videos = new ArrayList<>();
    private StatusVideoAdapter adapter;
    private View rootView;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private RelativeLayout loadMoreLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * userId is the profile being shown, taken from the arguments; page is the zero-based index of
     * the next page.
     */
    private Integer page = 0, userId;
    private String language;
    private Preferences preferences;
    private boolean canLoadMore = true;
    private Button tryAgainButton;
    /**
     * currentUserId holds the signed-in id, or -1 when the stored value is missing or not a
     * number.
     */
    private int currentUserId, visibleItemCount, firstVisibleItem, totalItemCount;

    private AlertDialog loadingDialog;

    private LinearLayout errorLayout, loadingLayout;

    /**
     * adCounter carries across pages, so the ad spacing continues from one page into the next;
     * adInterval is the number of feed items between ads.
     */
    private Integer adCounter = 0, adInterval = 8;
    private Boolean adsEnabled = false;

    /**
     * Public no-argument constructor, which the framework uses when it recreates the fragment;
     * data comes in through the arguments bundle.
     */
    public SearchFragment()
    {

    }

    private void fetchVideos()
    {
        //RETROFIT
        ApiService api = ApiClient.getClient().create(ApiService.class);

        Call<List<FeedItem>> call;
        // userId is an Integer and currentUserId an int, so this compares their values after
        // unboxing.
        if (userId == currentUserId)
        {
            call = api.getMyVideos(page, userId);
        }
        else
        {
            call = api.getUserVideos("created", language, userId, page);
        }

        // The spinner stays on for the whole request; both callbacks turn it off.
        swipeRefreshLayout.setRefreshing(true);

        call.enqueue(new Callback<List<FeedItem>>()
        {
            @Override
            public void onResponse(Call<List<FeedItem>> call, Response<List<FeedItem>> response)
            {
                // fetchVideos appends rather than replaces, which is why the refresh and retry
                // listeners clear videos before calling it.
                if (response.isSuccessful())
                {
                    //Verifico o result code
                    if (response.body().size() != 0)
                    {
                        // With ads on and an interval of 8, a page of 10 items gets an ad row
                        // after its 8th item and leaves adCounter at 2, so the next page gets its
                        // ad after its 6th item.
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
                        // The page index moves on only for a non-empty body, so an empty or failed
                        // response asks for the same page next time.
                        page++;
                        canLoadMore = true;
                    }
                    // A successful but empty first page still shows the list view, which then has
                    // no rows.
                    recyclerView.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.GONE);
                }
                else
                {
                    // A non-success status shows the error view, whose retry button clears the
                    // list and fetches from page 0.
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


    /**
     * Same request as fetchVideos for the current page, but a failure only hides the load-more view
     * and canLoadMore stays false.
     */
    private void loadMoreVideos()
    {
        // The indicator is hidden again in both callbacks, whether or not a page arrived.
        loadMoreLayout.setVisibility(View.VISIBLE);
        ApiService api = ApiClient.getClient().create(ApiService.class);

        Call<List<FeedItem>> call;
        // Uses the same endpoint choice as fetchVideos, so appended pages come from the same
        // source.
        if (userId == currentUserId)
        {
            call = api.getMyVideos(page, userId);
        }
        else
        {
            call = api.getUserVideos("created", language, userId, page);
        }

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
                        page++;
                        // Re-arms the scroll trigger only after new items arrived; an empty page
                        // leaves it false, which ends paging until refresh or retry.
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


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        preferences = new Preferences(getActivity().getApplicationContext());

        // getInt returns 0 when the "user" key is absent from the arguments bundle.
        userId = getArguments().getInt("user");
        getArguments().getString("type");

        currentUserId = -1;
        // Any exception from reading or parsing the stored id is swallowed and leaves -1, which
        // selects the other-user endpoint unless userId is also -1.
        try
        {
            currentUserId = Integer.parseInt(preferences.getString("ID_USER"));
        }
        catch (Exception e)
        {
        }


        //OBTENHO O LANGUAGE PREFERENCE
        language = preferences.getString("LANGUAGE_DEFAULT");

        rootView = inflater.inflate(R.layout.fragment_user, container, false);

        // initViews must run before setListeners and fetchVideos, which use the views and adapter
        // it sets up.
        initViews(rootView);
        setListeners();
        fetchVideos();

        return rootView;
    }

    public void initViews(View v)
    {
        // Ads are on only when the resource string is exactly "true"; the interval resource must
        // then parse as an integer, or Integer.parseInt throws.
        if (getResources().getString(R.string.FACEBOOK_ADS_ENABLED_NATIVE).equals("true"))
        {
            //Carregar anuncios a cada X numero de Posts
            adsEnabled = true;
            adInterval = Integer.parseInt(getResources().getString(R.string.FACEBOOK_ADS_ITEM_BETWWEN_ADS));
        }

        Preferences prefs = new Preferences(getActivity().getApplicationContext());

        // A subscribed user gets no ad rows, because this check runs after the resource check and
        // overrides it.
        if (prefs.getString("SUBSCRIBED").equals("TRUE"))
        {
            adsEnabled = false;
        }

        //Your IDs going here
        loadMoreLayout = v.findViewById(R.id.relative_layout_load_more);
        tryAgainButton = v.findViewById(R.id.button_try_again);

        swipeRefreshLayout = v.findViewById(R.id.swipe_refreshl_search_fragment);

        errorLayout = v.findViewById(R.id.linear_layout_page_error);
        loadingLayout = v.findViewById(R.id.linear_layout_load_search_fragment);
        recyclerView = v.findViewById(R.id.recycler_view_search_fragment);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(recyclerView);
        builder.setView(R.layout.dialog_view);
        loadingDialog = builder.create();
        // The adapter shares the videos list that the callbacks fill, so each change to it is
        // drawn after notifyDataSetChanged.
        adapter = new StatusVideoAdapter(videos, null, getActivity(), loadingDialog, true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        // Starts in the loading state, so fetchVideos only has to switch to either the list or the
        // error view.
        recyclerView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);

        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    public void setListeners()
    {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Cleared because fetchVideos appends, and notified so the emptied list is drawn
                // before the reload.
                videos.clear();
                adapter.notifyDataSetChanged();

                // Restarting at page 0 with adCounter at 0 lays out ads as on the first load.
                page = 0;
                adCounter = 0;
                canLoadMore = true;
                fetchVideos();
            }
        });
        tryAgainButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Retry does the same reset as swipe-to-refresh and starts over from an empty
                // list.
                videos.clear();
                adapter.notifyDataSetChanged();

                page = 0;
                adCounter = 0;
                canLoadMore = true;
                fetchVideos();
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                // Only downward scrolls are checked, so scrolling up never starts a load.
                if (dy > 0)
                {
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    totalItemCount = layoutManager.getItemCount();
                    visibleItemCount = layoutManager.getChildCount();

                    if (canLoadMore)
                    {
                        // True once the last item is on screen: for example, first visible 15 with
                        // 5 visible children and 20 items gives 20 >= 20.
                        if (firstVisibleItem + visibleItemCount >= totalItemCount)
                        {
                            // Cleared before the request so further scroll events send no
                            // duplicate request while this one is pending.
                            canLoadMore = false;
                            loadMoreVideos();
                        }
                    }
                }
            }
        });
    }
}
