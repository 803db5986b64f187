/*
 * Opens a SearchFragment for one user and gives it, as arguments, the extras this activity was
 * started with. From the list rows these are "user" as an int id and "type" as "user".
 */
package com.LanveDor.StatusVideos.ui.Activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.LanveDor.StatusVideos.fragments.SearchFragment;

/**
 * Shows one user's videos: SearchFragment with the "user" and "type" this was opened with.
 */
public class UserActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment it already has, so a new one is
        // added only on first creation.
        if (savedInstanceState == null) {
            SearchFragment fragment = new SearchFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
