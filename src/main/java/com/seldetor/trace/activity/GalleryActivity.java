/*
 * Shows a swipeable pager of media items, each addressed by a file path or a SAF URI string. The
 * title shows the current item's modification time and size. The list comes from a single path
 * extra or from ClipBoard.paths, which is emptied on startup. Tapping a page flips
 * controlsVisible: the top toolbar shows or hides at once, while the bottom menu animates in or
 * out. That menu deletes, exports, describes or shares the current item. Deletion posts an
 * EventBus message chosen by the type extra and removes the page locally, closing the screen when
 * the only remaining item is deleted.
 */
package com.seldetor.trace.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.seldetor.core.analytics.Analytics;
import com.seldetor.core.utils.ViewHelper;
import com.seldetor.trace.action.SimpleCallback;
import com.seldetor.trace.cleanup.ExportTask;
import com.seldetor.trace.cleanup.ProgressCallback;
import com.seldetor.trace.cleanup.SimpleProgressListener;
import com.seldetor.trace.dialog.DialogHelper;
import com.seldetor.trace.event.ActionType;
import com.seldetor.trace.event.EventMessage;
import com.seldetor.trace.saf.SafDocument;
import com.seldetor.trace.utils.ClipBoard;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.SafHelper;
import com.seldetor.trace.utils.ShareUtils;
import com.seldetor.trace.utils.ToastUtils;
import com.seldetor.trace.utils.Tools;
import com.seldetor.trace.widget.MenuToolbar;
import com.ixvomex.trace_wechat.R;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 内置媒体浏览器
 */
public class GalleryActivity extends LockSecretaryActivity {

  private ViewPager2 viewPager;
  private MenuToolbar menuToolbar;
  private Toolbar toolbar;
  /**
   * Starts true so the first updateMenuVisibility call in onCreate shows both bars.
   */
  private boolean controlsVisible = true;

  private Context appContext;
  private GalleryAdapter adapter;

  /**
   * Read from the type extra, -1 when absent. It selects which delete event is posted and is
   * passed to the file info dialog.
   */
  private int galleryType;

  /**
   * The same instance is held by GalleryAdapter, so each removal here must be followed by an
   * adapter notification.
   */
  private final List<String> paths = new ArrayList<>();

  private final MenuToolbar.OnMenuItemClickListener menuClickListener = new MenuToolbar.OnMenuItemClickListener() {
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
      int menuResId = menuItem.getItemId();
      // The menu acts only on the page currently shown. With no items or an empty path it does
      // nothing, and every branch returns false.
      if (paths.size() == 0) {
        return false;
      }
      final String path = paths.get(viewPager.getCurrentItem());
      if (TextUtils.isEmpty(path)) {
        return false;
      }

      // Export and share take lists, so the current path is wrapped in a one-element list.
      final ArrayList<String> selectedPaths = new ArrayList<>(1);
      selectedPaths.add(path);
      final HashMap<String, Object> props = new HashMap<>();
      props.put("type", "gallery");
      switch (menuResId) {
        case R.id.action_delete: {
          // When deleteTips is on, deletion waits for confirmation in a dialog. The analytics
          // event is logged right away in either case.
          if (Preferences.getInstance().deleteTips()) {
            DialogHelper.getShared().showMessageDialog(GalleryActivity.this,
                getString(R.string.delete_tips), getString(R.string.delete), null,
                new SimpleCallback() {
                  @Override
                  public void onConfirm() {
                    delete();
                  }
                });
          } else {
            delete();
          }
          Analytics.getInstance().onEventWithMap("delete", props);
        }
        break;
        case R.id.action_export: {
          export(selectedPaths);
          Analytics.getInstance().onEventWithMap("export", props);
        }
        break;
        case R.id.action_info: {
          DialogHelper.getShared().showFileInfoDialog(GalleryActivity.this, path, galleryType);
          Analytics.getInstance().onEventWithMap("details", props);
        }
        break;
        case R.id.action_send: {
          ShareUtils.shareFiles(GalleryActivity.this, 0, selectedPaths);
          Analytics.getInstance().onEventWithMap("shareFiles", props);
        }
        break;
      }

      return false;
    }
  };


  private final ViewPager2.OnPageChangeCallback pageListener = new ViewPager2.OnPageChangeCallback() {
    @Override
    public void onPageSelected(int position) {
      updateTitle(position);
    }
  };

  /**
   * Fired by the adapter on any tap on a page.
   */
  private final ControlsToggleListener visibilityListener = new ControlsToggleListener() {
    @Override
    public void onToggle() {
      controlsVisible = !controlsVisible;
      updateMenuVisibility();
    }
  };

  /**
   * A flag of 0 shows the export toast and 1 the delete toast; any other flag shows nothing.
   */
  private final ProgressCallback operationListener = new SimpleProgressListener() {
    @Override
    public void onProgress(int position, int flag) {
      if (flag == 0) {
        ToastUtils.showShortToast(GalleryActivity.this, R.string.export_success);
      } else if (flag == 1) {
        ToastUtils.showShortToast(GalleryActivity.this, R.string.delete_success);
      }
    }
  };

  /**
   * Each call starts a new ExportTask over the given paths, with progress reported to
   * operationListener.
   */
  private void runFileTask(ArrayList<String> paths) {
    new ExportTask(this, paths, operationListener).execute();
  }

  /**
   * Cancelling the running animation and dropping its listener first means a pending slide-out end
   * callback cannot set the menu to GONE after it has been shown again.
   */
  private void clearToolbarAnimation() {
    Animation anim = menuToolbar.getAnimation();
    if (null != anim) {
      anim.setAnimationListener(null);
      anim.cancel();
    }
    menuToolbar.clearAnimation();
  }

  /**
   * With exportTips on, the user confirms first. The message is export_x_tips filled with the item
   * count, which is 1 when called from the gallery menu.
   */
  private void export(ArrayList<String> paths) {
    if (Preferences.getInstance().exportTips()) {
      String message = String.format(
          getResources().getString(R.string.export_x_tips), paths.size());
      DialogHelper.getShared().showMessageDialog(this, message,
          getString(R.string.export), null, new SimpleCallback() {
            @Override
            public void onConfirm() {
              runFileTask(paths);
            }
          });
    } else {
      runFileTask(paths);
    }
  }

  private void initToolbar() {
    toolbar = findViewById(R.id.title_bar);
    setSupportActionBar(toolbar);
    toolbar.setNavigationIcon(R.drawable.ic_back);
    toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));
  }

  private void onNavigationClick(View v) {
    onBackPressed();
  }

  /**
   * The early returns skip animating when the bottom menu is already in the requested state. Its
   * menu is inflated and wired only the first time it is shown.
   */
  private void updateMenuVisibility() {
    clearToolbarAnimation();
    ViewHelper.setVisibility(toolbar, controlsVisible);
    if (controlsVisible) {
      if (menuToolbar.getVisibility() == View.VISIBLE) {
        return;
      }

      if (menuToolbar.getMenu().size() == 0) {
        menuToolbar.inflateMenu(R.menu.menu_gallery_option);
        menuToolbar.setOnMenuItemClickListener(menuClickListener);
      }
      menuToolbar.setVisibility(View.VISIBLE);
      Animation anim = AnimationUtils.loadAnimation(appContext, R.anim.popup_enter);
      menuToolbar.startAnimation(anim);
    } else {
      if (menuToolbar.getVisibility() == View.GONE) {
        return;
      }

      // GONE is set only when the slide-out ends, so the menu stays drawn while it animates out.
      Animation anim = AnimationUtils.loadAnimation(appContext, R.anim.slide_out_from_bottom);
      anim.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
          menuToolbar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
      });
      menuToolbar.startAnimation(anim);
    }

  }

  /**
   * Out-of-range positions are ignored, which also covers an empty list. The title is the
   * timestamp and formatted size joined by a separator, read through SafDocument for SAF URIs and
   * through File otherwise.
   */
  private void updateTitle(int position) {
    if (position < 0 || position >= paths.size()) {
      return;
    }

    // update title
    final String path = paths.get(position);
    final StringBuffer title = new StringBuffer();
    if (SafHelper.getInstance().isSafUri(path)) {
      SafDocument document = SafDocument.fromUri(appContext, Uri.parse(path));
      title.append(Tools.getTimeStamp(document.lastModified()));
      title.append("丨").append(Tools.getFileSize(document.length()));
    } else {
      File file = new File(path);
      title.append(Tools.getTimeStamp(file.lastModified()));
      title.append("丨").append(Tools.getFileSize(file.length()));
    }
    setTitle(title.toString());
  }

  /**
   * Posts a delete event for the current path, then updates the pager. Types 0 and 1000 share one
   * event, 4 and 10001 each have their own, and any other type posts nothing, though the page is
   * still removed.
   */
  private void delete() {
    int position = viewPager.getCurrentItem();
    String deletedPath = paths.get(position);
    switch (galleryType) {
      case 0:
      case 1000:
        EventBus.getDefault().post(new EventMessage(ActionType.RECORD_DELETE_IMAGE, deletedPath));
        break;

      case 4:
        EventBus.getDefault().post(new EventMessage(ActionType.DELETE_ITEMS_IN_MY, deletedPath));
        break;
      case 10001:
        EventBus.getDefault().post(new EventMessage(ActionType.DELETE_ITEMS_GRID, deletedPath));
        break;
    }

    // Deleting the only remaining item closes the gallery instead of leaving an empty pager.
    if (paths.size() == 1) {
      finish();
      return;
    }

    // After removal the next item moves into the same index. For example, deleting index 2 of 5
    // leaves 4 items, and the title is refreshed for the new item at index 2. If the removed item
    // was at the end, the title is not refreshed here.
    paths.remove(position);
    adapter.notifyItemRemoved(position);
    if (position < paths.size()) {
      updateTitle(position);
    }
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_gallery);

    appContext = getApplicationContext();
    viewPager = this.findViewById(R.id.gallery_viewpager);
    menuToolbar = this.findViewById(R.id.toolbar);

    initToolbar();

    // A path extra takes precedence. Otherwise the list is copied from ClipBoard.paths, which is
    // then emptied.
    paths.clear();
    final String path = getIntent().getStringExtra("path");
    if (!TextUtils.isEmpty(path)) {
      paths.add(path);
    } else {
      paths.addAll(ClipBoard.paths);
      ClipBoard.paths.clear();
    }

    // The index defaults to 0 and is applied without animation. updateTitle is called directly
    // because pageListener is registered only afterwards and so is not notified of this first
    // selection.
    final int index = getIntent().getIntExtra("index", 0);
    galleryType = getIntent().getIntExtra("type", -1);

    adapter = new GalleryAdapter(this, paths, visibilityListener);
    viewPager.setAdapter(adapter);
    viewPager.setCurrentItem(index, false);
    updateTitle(index);

    viewPager.registerOnPageChangeCallback(pageListener);

    updateMenuVisibility();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Removes the page callback registered in onCreate.
    viewPager.unregisterOnPageChangeCallback(pageListener);
    viewPager = null;
  }

  /**
   * Loads each path through Glide with fitCenter, as a URI string for SAF paths or as a File
   * otherwise. Paths ending in .mp4 show the center icon. All item views share one click listener
   * that forwards to ControlsToggleListener.
   */
  private static class GalleryAdapter extends
      RecyclerView.Adapter<GalleryAdapter.GalleryViewHolder> {

    /**
     * The same list instance as the activity's paths, so getItemCount reflects removals
     * immediately.
     */
    private final List<String> paths;
    private final Context context;
    private final View.OnClickListener clickListener;
    private final ControlsToggleListener listener;

    public GalleryAdapter(Context context, List<String> paths, ControlsToggleListener listener) {
      this.context = context;
      this.paths = paths;
      this.listener = listener;
      this.clickListener = (v) -> {
        if (null != listener) {
          listener.onToggle();
        }
      };
    }

    @Override
    public void onBindViewHolder(GalleryViewHolder holder, int position) {
      final String path = paths.get(position);

      if (SafHelper.getInstance().isSafUri(path)) {
        Glide.with(context)
            .load(path)
            .apply(new RequestOptions().fitCenter())
            .into(holder.image);
      } else {
        File file = new File(path);
        Glide.with(context)
            .load(file)
            .apply(new RequestOptions().fitCenter())
            .into(holder.image);
      }

      if (path.endsWith(".mp4")) {
        holder.centerIcon.setVisibility(View.VISIBLE);
      } else {
        holder.centerIcon.setVisibility(View.GONE);
      }
    }

    @Override
    public int getItemCount() {
      return paths.size();
    }

    @NonNull
    @Override
    public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View item = LayoutInflater.from(context).inflate(R.layout.list_item_gallery, parent, false);
      item.setOnClickListener(clickListener);
      return new GalleryViewHolder(item);
    }

    private static class GalleryViewHolder extends RecyclerView.ViewHolder {

      public ImageView image;
      public View centerIcon;

      public GalleryViewHolder(@NonNull View itemView) {
        super(itemView);
        image = itemView.findViewById(R.id.image);
        centerIcon = itemView.findViewById(R.id.center_icon);
      }
    }

  }

  /**
   * Called on a page tap so the activity can toggle its controls.
   */
  private interface ControlsToggleListener {
    void onToggle();
  }

}
