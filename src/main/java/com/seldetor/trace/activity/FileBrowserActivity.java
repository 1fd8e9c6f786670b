/*
 * Hosts one FileBrowserFragment that fills the activity's content area and receives the intent's
 * optional "title" as its argument. A back press first asks the fragment to move up a folder and
 * closes the activity only when it cannot.
 */
package com.seldetor.trace.activity;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;

import com.seldetor.trace.fragment.FileBrowserFragment;
import com.seldetor.trace.utils.FragmentUtils;

public class FileBrowserActivity extends LockSecretaryActivity {
    private FileBrowserFragment browserFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        if (intent != null){
            String title = intent.getStringExtra("title");
            // An empty or missing title adds no "title" key, so the fragment's arguments stay
            // empty.
            if (!TextUtils.isEmpty(title)) {
                bundle.putString("title", title);
            }
        }
        String clsName = FileBrowserFragment.class.getName();
        Fragment fragment = Fragment.instantiate(getApplicationContext(), clsName, bundle);
        browserFragment = (FileBrowserFragment) fragment;
        FragmentUtils.start(getSupportFragmentManager(), android.R.id.content, fragment);
    }

    @Override
    public void onBackPressed() {
        // navigateUp returning true means the fragment handled the press, so the activity stays
        // open.
        if(!browserFragment.navigateUp()) super.onBackPressed();
    }

}
