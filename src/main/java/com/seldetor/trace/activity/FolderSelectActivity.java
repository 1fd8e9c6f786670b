/*
 * Hosts a FolderSelectFragment across the whole content area, passing an optional non-empty title
 * extra as its argument. Back presses go to the fragment first; the activity closes only when goUp
 * returns false.
 */
package com.seldetor.trace.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.seldetor.trace.fragment.FolderSelectFragment;
import com.seldetor.trace.utils.FragmentUtils;

public class FolderSelectActivity extends LockSecretaryActivity {

  private FolderSelectFragment folderFragment;

  @Override
  public void onBackPressed() {
    boolean goUp = folderFragment.goUp();
    if (goUp) {
      return;
    }
    super.onBackPressed();
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Intent intent = getIntent();
    Bundle args = new Bundle();
    if (null != intent) {
      String title = intent.getStringExtra("title");
      if (!TextUtils.isEmpty(title)) {
        args.putString("title", title);
      }
    }

    String cls = FolderSelectFragment.class.getName();
    Fragment fragment = Fragment.instantiate(this.getApplicationContext(), cls, args);
    // onBackPressed calls goUp on this reference, so it must be assigned here during creation.
    folderFragment = (FolderSelectFragment) fragment;

    FragmentUtils.start(getSupportFragmentManager(), android.R.id.content, fragment);
  }
}
