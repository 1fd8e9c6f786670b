/*
 * Shows a tabbed file browser whose tab set is chosen by the integer "type" intent extra. init
 * reads that extra into tabType before the base setup runs. The label, extension and tab-index
 * helpers, along with the pager adapter, all branch on tabType. Type 0 gives one
 * FilteredListFragment per extension label. Types 3, 5, 6 and 7 give SimpleChannelFragment pages,
 * configured with category, type and either a file_type code or a download sub-directory.
 */
package com.seldetor.trace.activity

import android.os.Bundle
import android.view.Menu
import android.view.View
import androidx.fragment.app.Fragment
import com.seldetor.trace.AppState
import com.seldetor.trace.channel.SimpleChannelFragment
import com.seldetor.trace.config.FileConfig
import com.seldetor.trace.fragment.FilteredListFragment
import com.ixvomex.trace_wechat.R

class FileManageActivity : BaseFileManageActivity() {

    private var tabType = 0


    /**
     * Falls back to 1 while tabIndexes is empty; otherwise returns the id of the current page,
     * e.g. 453 on the second tab of type 3.
     */
    override fun getFileType(): Int {
        var type = 1
        if(tabIndexes.isNotEmpty()) {
            type = tabIndexes.get(currentPosition)
        }
        return type
    }

    private var cachedTabLabels = arrayOf<String>()
    /**
     * Picks the label array for tabType. An unknown type yields an empty array, so the pager
     * reports zero pages.
     */
    private fun getTabLabels():Array<String> {
        if(cachedTabLabels.isNotEmpty()) {
            return cachedTabLabels
        }
        return when(tabType) {
            0 -> typeLabels
            3, 7 -> categoryNames
            5 -> downloadDirs
            6 -> extendedCategoryNames
            else -> arrayOf()
        }
    }
    /**
     * The literal "全部" label maps to an empty ext string. Every other label is lowercased, so
     * "PDF" gives "pdf". position must be within the label array or get throws.
     */
    private fun getTabExtension(position:Int):String {
        return getTabLabels().get(position).let {
            if(it == "全部") {
                ""
            } else {
                it.lowercase()
            }
        }

    }

    override fun createPagerAdapter(): BasePagerActivity.PagerAdapter {
        // The adapter reads tabType and labels through the companion helpers on every call, so its
        // page count and titles always follow the activity's current tabType.
        return object: BasePagerActivity.PagerAdapter(supportFragmentManager) {
            override fun getCount(): Int {
                return getTabLabelsOf(this@FileManageActivity).size
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return getTabLabelsOf(this@FileManageActivity)[position]
            }

            override fun getItem(position: Int): Fragment {
                // Type 7 shares the three categoryNames labels with type 3 but uses its own
                // category and file_type codes. Any other type falls through to an argument-less
                // FilteredListFragment.
                return when(getTabTypeOf(this@FileManageActivity)) {
                    0 -> FilteredListFragment().apply {
                        arguments = Bundle().apply {
                            putInt("type", 2)
                            putString("ext", getTabExtensionOf(this@FileManageActivity, position))
                            putBoolean("show_latest", false)
                        }
                    }
                    5 -> SimpleChannelFragment.newInstance(Bundle().apply {
                        putBoolean("hide_actionbar", true)
                        putInt("category", 400)
                        putInt("type", 400)
                        try {
                            // For type 5 the tab label is itself a download directory path from
                            // FileConfig, passed through as sub_dir.
                            putString("sub_dir", getTabLabelsOf(this@FileManageActivity)[position])
                        } catch (e:Exception) {
                            e.printStackTrace()
                        }
                    })
                    3 -> SimpleChannelFragment.newInstance(Bundle().apply {
                        putBoolean("hide_actionbar", true)
                        putInt("category", 450)
                        putInt("type", 450)
                        // Positions past 1 all share the last code, so a fourth tab here would
                        // also get 455.
                        val fileType = if (position == 0) {
                            451
                        } else if (position == 1) {
                            453
                        } else {
                            455
                        }
                        try {
                            putInt("file_type", fileType)
                        } catch (e:Exception) {
                            e.printStackTrace()
                        }
                    })
                    6 -> SimpleChannelFragment.newInstance(Bundle().apply {
                        putBoolean("hide_actionbar", true)
                        putInt("category", 350)
                        putInt("type", 350)
                        // Four branches match the four extendedCategoryNames labels, and position
                        // 3 maps to 353.
                        val fileType = if (position == 0) {
                            351
                        } else if (position == 1) {
                            355
                        } else if (position == 2) {
                            356
                        } else {
                            353
                        }
                        try {
                            putInt("file_type", fileType)
                        } catch (e:Exception) {
                            e.printStackTrace()
                        }
                    })
                    7 -> SimpleChannelFragment.newInstance(Bundle().apply {
                        putBoolean("hide_actionbar", true)
                        putInt("category", 456)
                        putInt("type", 456)
                        val fileType = if (position == 0) {
                            456
                        } else if (position == 1) {
                            458
                        } else {
                            460
                        }
                        try {
                            putInt("file_type", fileType)
                        } catch (e:Exception) {
                            e.printStackTrace()
                        }
                    })
                    else -> FilteredListFragment()
                }

            }
        }
    }

    private fun onNavigationClicked(view: View) {
        onBackPressed()
    }
    /**
     * Replaces the navigation icon with a back action. The title extra overrides the title only
     * when present and non-empty.
     */
    override fun setupToolbar() {
        super.setupToolbar()
        toolbar.setNavigationIcon(R.drawable.ic_back_light)
        toolbar.setNavigationOnClickListener(this::onNavigationClicked)
        intent.getStringExtra("title")?.let {
            if(it.isNotEmpty()) {
                setTitle(it)
            }
        }
    }


    override fun getLayoutId(): Int {
        return R.layout.activity_fm
    }

    companion object {
        /**
         * Six labels, so type 0 has six tabs, and the first label becomes an empty extension.
         */
        private val typeLabels = arrayOf("全部", "DOC", "XLS", "PDF", "PPT", "TXT")

        private fun getTabExtensionOf(activity:FileManageActivity, position:Int) = activity.getTabExtension(position)

        private fun getTabLabelsOf(activity: FileManageActivity) = activity.getTabLabels()
        private val downloadDirs = FileConfig.DOWNLOAD_DIR_PATH.toTypedArray()
        private fun getTabTypeOf(activity:FileManageActivity) = activity.tabType

        /**
         * These resource strings are resolved once, when the class is initialised, through the
         * application context.
         */
        private val categoryNames = arrayOf(AppState.getApp().getString(R.string.image), AppState.getApp().getString(R.string.video), AppState.getApp().getString(R.string.file))
        private val documentTypeIds = arrayOf(451, 453, 455)
        private val otherTypeIds = arrayOf(456, 458, 460)
        private val extendedCategoryNames = arrayOf(AppState.getApp().getString(R.string.image), AppState.getApp().getString(R.string.video), AppState.getApp().getString(R.string.voice), AppState.getApp().getString(R.string.file))
        private val mediaTypeIds = arrayOf(351, 354, 356, 353)
    }

    /**
     * Types 0 and 5 append one entry per label to the existing tabIndexes: six 2s for type 0, or
     * one 400 per download directory for type 5. Types 3, 6 and 7 replace tabIndexes with a fixed
     * three- or four-element list. Any other type returns a fresh empty list and leaves tabIndexes
     * untouched.
     */
    override fun getDefaultTabIndexes(): MutableList<Int> {
        when(tabType) {
            0 -> {
                typeLabels.forEach {
                    tabIndexes.add(2)
                }
                return tabIndexes
            }
            3 -> {
                tabIndexes = documentTypeIds.asList()
                return tabIndexes
            }
            6 -> {
                tabIndexes = mediaTypeIds.asList()
                return tabIndexes
            }
            7 -> {
                tabIndexes = otherTypeIds.asList()
                return tabIndexes
            }
            5 -> {
                downloadDirs.forEach {
                    tabIndexes.add(400)
                }
                return tabIndexes
            }
        }
        return arrayListOf()
    }

    override fun init() {
        // tabType must be set before super.init(), so any override reached from there sees the
        // requested type instead of the default 0.
        tabType = intent.getIntExtra("type", 0)
        super.init()

    }
    /**
     * Returning false keeps the options menu from being shown.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return false
    }
}
