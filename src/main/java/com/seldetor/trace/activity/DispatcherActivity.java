/*
 * Acts as a generic host screen whose behaviour is chosen by the launching Intent. If the MIME
 * type starts with application/ (except application/octet-stream), the activity opens a package
 * path derived from the data string and finishes. If there are extras, it themes itself and hosts
 * the fragment named by f_name. If there are no extras but the data is an external-storage
 * documents URI, it routes that URI to the gallery or a viewer and finishes. Only the paths that
 * keep the activity open reach EventBus registration, and REPLACE_FRAGMENT events then change the
 * fragment that back handling checks.
 */
package com.seldetor.trace.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.seldetor.core.ui.BaseFragment;
import com.seldetor.core.utils.LogUtils;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.event.ActionType;
import com.seldetor.trace.event.EventMessage;
import com.seldetor.trace.saf.SafDocument;
import com.seldetor.trace.theme.ThemeManager;
import com.seldetor.trace.utils.FragmentUtils;
import com.seldetor.trace.utils.LaunchUtils;
import com.seldetor.trace.utils.Tools;
import com.ixvomex.trace_wechat.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 默认容器
 */
public class DispatcherActivity extends LockSecretaryActivity {

  /**
   * The fragment that onBackPressed consults. It is set from f_name in onCreate or by a
   * REPLACE_FRAGMENT event, and stays null if instantiation fails.
   */
  private Fragment contentFragment;

  @Override
  protected void onCreate(@Nullable final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Intent intent = getIntent();
    if (null == intent) {
      finish();
    }

    // The data string is reduced by Tools.getAndroidDataFileSegment to a segment, which is
    // appended to ANDROID_DATA_PATH and opened as a package archive. The activity finishes whether
    // or not a segment was found.
    final String type = intent.getType();
    LogUtils.d("intent: " + intent.toUri(0) + ", type: " + type);
    if (!TextUtils.isEmpty(type) && type.startsWith("application/") && !type.equals("application/octet-stream")) {
      final String data = intent.getDataString();
      final String packageName = Tools.getAndroidDataFileSegment(data);
      if (!TextUtils.isEmpty(packageName)) {
        final String packagePath = FileConfig.ANDROID_DATA_PATH + packageName;
        Tools.openFile(this, packagePath, "application/vnd.android.package-archive");
      }

      finish();
      return;
    }

    final Bundle extras = intent.getExtras();
    if (null != extras) {
      // The theme is applied before setContentView so the inflated layout uses it. CommonTheme is
      // used when the extra is absent.
      int theme = extras.getInt("theme", R.style.CommonTheme);
      setTheme(theme);
      setupActionBar(extras);

      setContentView(R.layout.activity_common);

      String fCls = extras.getString("f_name");
      Bundle fArgs = extras.getBundle("f_args");
      // f_name must be a fully qualified Fragment class name. Any failure to load, instantiate or
      // cast it is only printed, leaving contentFragment null and the container empty.
      try {
        Object obj = getSupportFragmentManager().getFragmentFactory()
            .instantiate(getClassLoader(), fCls);
        contentFragment = (Fragment) obj;
      } catch (Exception e) {
        e.printStackTrace();
      }

      if (null != contentFragment) {
        // f_args, which may be null, is attached before the fragment is started into
        // R.id.container.
        contentFragment.setArguments(fArgs);
        FragmentUtils.start(getSupportFragmentManager(), R.id.container, contentFragment);
      }
    } else {
      final String data = intent.getDataString();
      // guessDocumentType results 1 and 2 open in the built-in gallery; any other value goes to
      // Tools.openFile with a wildcard type.
      if (!TextUtils.isEmpty(data) && data.startsWith("content://com.android.externalstorage.documents")) {
        final SafDocument document = SafDocument.fromUri(this, Uri.parse(data));
        int documentType = Tools.guessDocumentType(this, document);
        if (documentType == 1 || documentType == 2) {
          LaunchUtils.startGalleryPage(this, document.getUri().toString());
        }else {
          Tools.openFile(this, data, "*/*");
        }

        // 没有需要展示的内容
        finish();

        return;
      }
    }

    // The early-return branches above skip this registration.
    EventBus.getDefault().register(this);
  }

  /**
   * A non-empty title extra switches to AppTheme, overriding the theme extra applied just before.
   * The up arrow follows back_enable, which defaults to shown.
   */
  private void setupActionBar(final Bundle extras) {
    String title = extras.getString("title");
    if (!TextUtils.isEmpty(title)) {
      setTheme(R.style.AppTheme);
    }

    setTitle(title);
    ActionBar actionBar = getSupportActionBar();
    if (null != actionBar) {
      actionBar.setBackgroundDrawable(
          new ColorDrawable(ThemeManager.getInstance().getPrimaryColor()));
      actionBar.setDisplayHomeAsUpEnabled(extras.getBoolean("back_enable", true));
    }
  }

  /**
   * A page opened with "back_enable" false can't be left with the back key.
   */
  private boolean isBackAllowed() {
    final Bundle extras = getIntent().getExtras();
    return extras == null || extras.getBoolean("back_enable", true);
  }

  @Override
  public void onBackPressed() {
    // Back is ignored when back_enable was false, and also while a hosted BaseFragment reports
    // isLazyLoad as true.
    if (!isBackAllowed()) {
      return;
    }

    if (contentFragment instanceof BaseFragment) {
      BaseFragment dispatchedFragment = (BaseFragment) this.contentFragment;
      if (dispatchedFragment.isLazyLoad()) {
        return;
      }
    }
    super.onBackPressed();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // The up arrow is routed through onBackPressed so it obeys the same blocking rules.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }

  @Subscribe
  public void onEvent(final EventMessage message) {
    // Only BaseFragment payloads are kept. This changes which fragment onBackPressed checks but
    // does not add or replace anything in the container.
    if (message.type == ActionType.REPLACE_FRAGMENT) {
      Object payload = message.payload;
      if (payload instanceof BaseFragment) {
        contentFragment = ((BaseFragment) payload);
      }
    }
  }

}
