/*
 * Lists audio items found by a background AudioScanner and hosts a mini player beneath the list.
 * Loads go through the shared presenter field, and a scanner's result calls back into onResult,
 * which reloads the first page. EventBus messages remove deleted paths, refresh the adapter or
 * export the item the player holds, with export progress reported to playbackListener.
 */
package com.seldetor.trace.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.seldetor.core.analytics.Analytics;
import com.seldetor.core.utils.LogUtils;
import com.seldetor.trace.action.FileActions;
import com.seldetor.trace.cleanup.ProgressCallback;
import com.seldetor.trace.cleanup.SimpleProgressListener;
import com.seldetor.trace.event.EventMessage;
import com.seldetor.trace.listener.IntCallback;
import com.seldetor.trace.model.Item;
import com.seldetor.trace.player.MiniPlayerFragment;
import com.seldetor.trace.scan.AudioScanner;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.SnackBarUtils;
import com.seldetor.trace.utils.Tools;
import com.ixvomex.trace_wechat.R;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class AudioPageFragment extends BaseListFragment implements IntCallback {

    /**
     * Created in initViews with argument 3 and attached by showPlayerFragment under the page name
     * as its tag.
     */
    private MiniPlayerFragment audioPlayerFragment;

    public AudioPageFragment(RecyclerView.RecycledViewPool pool) {
        super(pool);
    }

    @Override
    @Nullable
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio, container, false);
    }

    @Override
    protected void initViews(View frameView) {
        super.initViews(frameView);
        // 初始化音频播放组件
        audioPlayerFragment = MiniPlayerFragment.newInstance(3);
        showPlayerFragment();
    }

    /**
     * Runs the deferred retry from onRefresh; loadPage(-1) stops any running scanner before
     * starting a new one.
     */
    private void refreshAfterDelay() {
        loadPage(-1);
    }

    @Override
    protected void loadPage(int loadMore) {
        // The previous scanner is handed to Tools.cancelTask before the field is replaced; the new
        // one runs on the shared thread pool with loadMore as its parameter.
        Tools.cancelTask(presenter);
        presenter = new AudioScanner(getContext(), adapter, this);
        presenter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loadMore);
    }

    /**
     * The first call adds the player, later calls only show the one found by the page-name tag;
     * nothing happens before initViews or once the fragment is gone. commitAllowingStateLoss lets
     * the transaction run even after state has been saved.
     */
    public void showPlayerFragment() {
        if (audioPlayerFragment == null || !isFragmentAlive()) return;
        if (getFragmentManager().findFragmentByTag(getPageName()) == null) {
            getFragmentManager().beginTransaction().add(R.id.bottom_fragment_container, audioPlayerFragment, getPageName()).commitAllowingStateLoss();
        } else {
            getFragmentManager().beginTransaction().show(audioPlayerFragment).commitAllowingStateLoss();
        }
    }

    /**
     * The payload of UPDATE_VOICE_PAGE must be the List<String> of removed paths. The updated list is saved back
     * through the presenter.
     */
    @Subscribe
    public void onEvent(EventMessage msg) {
        switch (msg.type) {
            case UPDATE_VOICE_PAGE: {
                List<Item> items = update((List<String>) msg.payload, msg.type);
                presenter.saveItems(items);
            }
            break;
            case UPDATE: {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            break;
            case EXPORT: {
                // Only the item currently loaded in the player is exported; with none loaded
                // nothing is exported or logged.
                Item item = audioPlayerFragment.getCurrentItem();
                if (item != null) {
                    FileActions.getInstance().export(getActivity(), Arrays.asList(item.path), adapter, playbackListener, 3);
                    Analytics.getInstance().onEvent("export_in_player");
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // A scan starts only when none is running, and the stored last_time_voice timestamp limits
        // rescans to one per 4000 ms. Example: written 3000 ms ago, delta is 3000, not above 4000,
        // so refreshAfterDelay runs one second later instead.
        if (!Tools.isTaskRunning(presenter)) {
            long this_time = System.currentTimeMillis();
            long last_time = Preferences.getInstance().getLong("last_time_voice", 0);
            long delta = this_time - last_time;
            if (delta > 4000) {
                presenter = new AudioScanner(getContext(), adapter, this);
                presenter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1000);
            } else {
                getView().postDelayed(() -> refreshAfterDelay(), 1000);
            }
        }
    }

    @Override
    public void confirm() {
        LogUtils.d("filter# refresh audio data when filter changed.");
        // A filter change reloads the list through loadPage, passing 1001.
        loadPage(1001);
    }

    @Override
    public void onResult(int scanResult) {
        // The scan result value isn't used; any finished scan reloads the first page.
        loadFirstPage();
    }

    @Override
    protected View createFooterView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.status_view, container, false);
    }

    private final ProgressCallback playbackListener = new SimpleProgressListener() {
        @Override
        public void onProgress(int progress, int max) {
            // Only a report with progress and max both 0 is handled, treated as a finished export:
            // a snack bar on the player view offers to open the exports, and the adapter is
            // refreshed.
            if (progress == 0 && max == 0) {
                if (!isFragmentAlive()) return;
                SnackBarUtils.show(audioPlayerFragment.getView(), getString(R.string.export_success), getString(R.string.watch), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.getInstance().onEventWithParam("show_export", "voice");
                        FileActions.getInstance().openExport(getActivity());
                    }
                });
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };
}
