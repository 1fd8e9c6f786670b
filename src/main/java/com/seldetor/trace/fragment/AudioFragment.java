/*
 * Shows a pull-to-refresh list of audio items filled by AudioLoadTask, with a mini player fragment
 * added to the bottom container. The first load comes from BaseRefreshFragment.initView through
 * loadFirstPage and loadPage, which hands any held task to Tools.cancelTask and starts a new one.
 * A swipe refresh scans again only if the time saved under "last_time_voice" is more than 4
 * seconds old. Bus events remove deleted paths, redraw the list, or export the item the mini
 * player holds, and the export result comes back through exportListener, which shows a snackbar.
 */
package com.seldetor.trace.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seldetor.trace.analytics.Analytics;
import com.seldetor.trace.callback.EventSubscriber;
import com.seldetor.trace.core.ExportLauncher;
import com.seldetor.trace.event.BusEvent;
import com.seldetor.trace.listener.ActionListener;
import com.seldetor.trace.listener.ActionListenerAdapter;
import com.seldetor.trace.model.Item;
import com.seldetor.trace.player.MiniPlayerFragment;
import com.seldetor.trace.task.AudioLoadTask;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.SnackbarUtils;
import com.seldetor.trace.utils.Tools;
import com.ixvomex.trace_wechat.R;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class AudioFragment extends BaseRefreshFragment implements EventSubscriber {

    /**
     * Set in initView; the snackbar in exportListener and the EXPORT event both read it, so they
     * rely on initView having run.
     */
    private MiniPlayerFragment miniPlayer;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio, container, false);
    }

    @Override
    protected View createStatusView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.status_view, container, false);
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        // The player must exist before attachMiniPlayer, which does nothing while this field is
        // null.
        miniPlayer = MiniPlayerFragment.newInstance(3);
        attachMiniPlayer();
    }

    /**
     * Adds the player under this fragment's tag, "AudioFragment", when the FragmentManager has no
     * fragment with that tag; a later call finds it and only shows it. Does nothing when the
     * fragment is not active.
     */
    public void attachMiniPlayer() {
        if (miniPlayer != null && isFragmentActive()) {
            if (getFragmentManager().findFragmentByTag(getFragmentTag()) == null) {
                getFragmentManager().beginTransaction().add(R.id.bottom_fragment_container, miniPlayer, getFragmentTag()).commit();
            } else {
                getFragmentManager().beginTransaction().show(miniPlayer).commit();
            }
        }
    }

    @Override
    protected void loadPage(int pageIndex) {
        // Any task still held is handed to Tools.cancelTask before the field points at the new
        // one.
        Tools.cancelTask(loadTask);
        loadTask = new AudioLoadTask(adapter, this);
        // pageIndex is passed to the task as is; loadFirstPage passes -1.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageIndex);
    }

    @Override
    public void onRefresh() {
        // A refresh is ignored while a task exists and has not finished.
        if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            // A default of 0 makes the first refresh always scan, since the current time minus 0
            // is far above 4000.
            long lastScanTime = Preferences.getInstance().getLong("last_time_voice", 0L);
            // a new scan runs only if the last one is more than 4 seconds old
            if (System.currentTimeMillis() - lastScanTime > 4000L) {
                loadTask = new AudioLoadTask(adapter, this);
                // Passes 1000 as the task argument, unlike the -1 of a first-page load.
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1000);
            } else {
                // Inside the 4-second window no scan runs; after one second onLoadFinished(-1)
                // stops the spinner, and since -1 is negative the content visibility stays as it
                // is. Example: a scan 2500 ms ago takes this branch.
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onLoadFinished(-1);
                    }
                }, 1000L);
            }
        }
    }

    /**
     * Reacts only when both counts are zero; any other pair of counts does nothing here.
     */
    private ActionListener exportListener = new ActionListenerAdapter() {
        @Override
        public void onResult(final int successCount, final int failedCount) {
            if (successCount == 0 && failedCount == 0) {
                // The snackbar needs the player's view and getString needs an attached fragment,
                // so it returns when inactive.
                if (!isFragmentActive()) return;
                SnackbarUtils.show(miniPlayer.getView(),
                        getString(R.string.export_success),
                        getString(R.string.watch),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tapping the snackbar action logs the event and calls
                                // ExportLauncher with only the activity.
                                Analytics.getInstance().logEvent("show_export", "voice");
                                ExportLauncher.getInstance().launch(getActivity());
                            }
                        });

                // The adapter is set to null in onDestroy, so it is checked first.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Subscribe
    public void onEvent(BusEvent event) {
        switch (event.type) {
            case UPDATE_VOICE_PAGE:
                // Drops the items whose paths are in the event data, which is cast unchecked to a
                // list of strings, then gives the remaining items to the load task.
                List<Item> list = removeItemsByPath((List<String>) event.data, event.type);
                loadTask.updateItems(list);
                break;
            case UPDATE:
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
            case EXPORT:
                // Exports the item the mini player currently holds, as a one-path list; nothing
                // happens when it holds none.
                final Item item = miniPlayer.getCurrentItem();
                if (item != null) {
                    ExportLauncher.getInstance().launch(getActivity(), Arrays.asList(item.path),
                            adapter, exportListener, 3);
                    Analytics.getInstance().logEvent("export_in_player");
                }
                break;
        }
    }

    @Override
    public void startRefreshing() {
        super.startRefreshing();
    }

    @Override
    public void onLoadFinished(int result) {
        super.onLoadFinished(result);
    }

    @Override
    public void onRequestLoad(int action) {
        // The action value is not used; every request reloads the first page.
        loadFirstPage();
    }

}
