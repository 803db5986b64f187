/*
 * Base class for the app's Robolectric tests. Each test gets a fresh MockWebServer on a free local
 * port, and the app's API setting points at that server for the test and is cleared afterwards.
 * Tests register answers, launch the app through launch, and then call waitUntil. waitUntil idles
 * the main looper, where Retrofit callbacks are posted, until the screen reaches the state the
 * test asserts.
 */
package com.LanveDor.StatusVideos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.LanveDor.StatusVideos.api.ApiClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app against a local test server whose answers each test sets by path prefix (unset
 * paths answer an empty list), and records the paths asked for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    /**
     * Insertion order matters: the first registered prefix that matches a path wins, so a broad
     * prefix added before a narrower one hides it.
     */
    protected final Map<String, MockResponse> answers = new LinkedHashMap<>();
    protected final List<String> requests = new ArrayList<>();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The dispatcher runs on the server's thread, so it takes the same lock as answer
                // and requested.
                synchronized (requests) {
                    requests.add(request.getPath());
                    for (Map.Entry<String, MockResponse> answer : answers.entrySet()) {
                        if (request.getPath().startsWith(answer.getKey())) {
                            return answer.getValue();
                        }
                    }
                }
                // Unmatched paths get a 200 with an empty JSON list, so the app sees no data
                // rather than an error.
                return new MockResponse().setBody("[]");
            }
        });
        // Port 0 lets the system pick a free port; the URL the app uses is read back from the
        // server below.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        // Set before any activity starts; ApiClient compares this URL with its cached client's and
        // builds a new client when this test's port differs.
        System.setProperty(ApiClient.API_URL_SETTING, server.url("/").toString());
    }

    @After
    public void stopServer() throws Exception {
        // Cleared so the setting does not outlive this test's server.
        System.clearProperty(ApiClient.API_URL_SETTING);
        server.shutdown();
    }

    protected void answer(String pathPrefix, int code, String body) {
        synchronized (requests) {
            // A second call with the same prefix replaces the response but keeps the prefix's
            // original place in the match order.
            answers.put(pathPrefix, new MockResponse().setResponseCode(code).setBody(body));
        }
    }

    /** JSON of count videos titled prefix + n, all by the given user. */
    protected static String videos(String prefix, int count, int userId) {
        // For example, videos("new ", 2, 5) gives two items titled "new 0" and "new 1", both with
        // user "User 5" and userid 5; no view type is sent, so they parse as videos.
        StringBuilder json = new StringBuilder("[");
        for (int n = 0; n < count; n++) {
            json.append(n == 0 ? "" : ",").append("{\"title\":\"").append(prefix).append(n)
                    .append("\",\"user\":\"User ").append(userId).append("\",\"userid\":").append(userId).append("}");
        }
        return json.append("]").toString();
    }

    protected boolean requested(String pathPrefix) {
        synchronized (requests) {
            for (String path : requests) {
                // A prefix test, so "/videos?page=1" also matches a request that carries more
                // parameters after it.
                if (path.startsWith(pathPrefix)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Starts the manifest's launcher activity, as the device does. */
    static ActivityController<? extends Activity> launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The activity is resolved from the manifest, so tests follow whichever activity is the
        // launcher; setup then takes it through create, start and resume.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    protected void waitUntil(Callable<Boolean> condition) throws Exception {
        // A do-while, so the looper is idled and the condition checked at least once; the 20 ms
        // sleep gives the server thread time to answer in between.
        long end = System.currentTimeMillis() + 10_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("condition not met in 10 s; requests: " + requests);
    }

    /** The view of the activity's fragment of the given class. */
    protected static View page(Activity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** What a pull on the list does: the spinner shows and the page's refresh listener runs. */
    protected static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // Reads the listener the page registered from the layout's private field, then calls it in
        // the order a real pull gives: spinner first, then onRefresh.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    protected static RecyclerView.Adapter<?> adapter(View page, int recyclerViewId) {
        return ((RecyclerView) page.findViewById(recyclerViewId)).getAdapter();
    }

    protected static List<Integer> viewTypes(RecyclerView.Adapter<?> adapter) {
        List<Integer> types = new ArrayList<>();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            // Types are collected in row order, so lastIndexOf(3) gives the position of the last
            // ad row.
            types.add(adapter.getItemViewType(position));
        }
        return types;
    }
}
