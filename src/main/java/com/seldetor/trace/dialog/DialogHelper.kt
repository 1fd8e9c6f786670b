package com.seldetor.trace.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.ArrayRes
import androidx.fragment.app.FragmentActivity
import com.seldetor.core.analytics.Analytics
import com.seldetor.core.utils.LogUtils
import com.seldetor.core.utils.ViewHelper
import com.seldetor.intro.view.MaterialIntroView
import com.seldetor.trace.action.SimpleCallback
import com.seldetor.trace.action.ValueCallback
import com.seldetor.trace.api.model.Upgrade
import com.seldetor.trace.app.i.AppUtils
import com.seldetor.trace.event.ActionType
import com.seldetor.trace.event.EventMessage
import com.seldetor.trace.fragment.StorageGrantDialog
import com.seldetor.trace.model.Range
import com.seldetor.trace.saf.SafDocument
import com.seldetor.trace.theme.ColorPalette
import com.seldetor.trace.theme.LineColorPicker
import com.seldetor.trace.theme.ThemeManager
import com.seldetor.trace.utils.FileUtils
import com.seldetor.trace.utils.Preferences
import com.seldetor.trace.utils.SafHelper
import com.seldetor.trace.utils.ShareUtils
import com.seldetor.trace.utils.SoftInputUtil
import com.seldetor.trace.utils.ToastUtils
import com.seldetor.trace.utils.Tools
import com.seldetor.trace.widget.LinkSpan
import com.ixvomex.trace_wechat.R
import app.dialog.c_2
import java.io.File
import java.util.Random

internal class DialogHelper private constructor() {
    /**
     * 显示带确认和取消按钮的dialog，并统计按钮点击；内容为空时不显示
     *
     * @param context 上下文
     * @param title   标题
     * @param message 内容
     */
    fun showConfirmWithCallback(
        context: Context,
        title: String?,
        message: String?,
        positiveText: String?,
        eventName: String?,
        callback: SimpleCallback?
    ) {
        // A null or empty message shows nothing, and the callback is never invoked.
        if (TextUtils.isEmpty(message)) {
            return
        }
        val dialog = c_2(context, null, 2, null)
        c_2.x(dialog, null, title, 1, null)
        c_2.m(dialog, null, message, null, 5, null)
        c_2.u(dialog, null, positiveText, {
            Analytics.getInstance().onEventWithParam(eventName, "ok")
            callback?.onConfirm()
        }, 1, null)
        c_2.o(dialog, R.string.cancel, null, { Analytics.getInstance().onEventWithParam(eventName, "cancel") }, 2, null)
        dialog.show()
    }

    fun showConfirm(context: Context, title: String?, message: String?, positiveText: String?) {
        showConfirmWithCallback(context, title, message, positiveText, null, null)
    }

    fun showUpgradeDialog(activity: Activity, upgrade: Upgrade?) {
        if (upgrade == null) {
            return
        }
        val sb = StringBuilder()
        // One of two title phrases is picked at random on each call.
        val rand = Random().nextBoolean()
        val title1 = if (rand) "天上掉下个新版本" else "石头里蹦出个新版本"
        sb.append(title1).append("「").append(upgrade.version_name).append("」")
        val title = sb.toString()
        // A null or empty log becomes "", so the dialog body is never null.
        val message = if (TextUtils.isEmpty(upgrade.log)) "" else upgrade.log
        val dialog2 = c_2.o(
            c_2.u(
                c_2.m(c_2.x(c_2(activity, null, 2, null), null, title, 1, null), null, message, null, 5, null),
                null, "更新", {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(upgrade.url)
                    activity.startActivity(intent)
                    Analytics.getInstance().onEventWithParam("check_update", "0")
                }, 1, null
            ),
            R.string.cancel, null, { Analytics.getInstance().onEvent("ignore_update") }, 2, null
        )
        // If the activity window lacks focus the dialog is built but never shown, and nothing is
        // reported.
        if (ViewHelper.hasWindowFocus(activity)) {
            dialog2.show()
        }
    }

    /**
     * 展示一个空的list对话框
     */
    fun showListDialog(context: Context, callback: ValueCallback<Any>): Dialog {
        val dialog = c_2(context, null, 2, null)
        return c_2.o(
            c_2.u(
                d.a.a.q.a.b(dialog, R.layout.fragment_list, null, true, false, false, false, 58, null).a(true),
                R.string.ok, null, { callback.onValue(0) }, 2, null
            ),
            R.string.cancel, null, null, 6, null
        )
    }

    fun showActiveCodeDialog(
        context: Context,
        content: String,
        neuText: String,
        noInput: Boolean,
        callback: SimpleCallback
    ): c_2 {
        val dialog = c_2(context, null, 2, null)
        c_2.m(dialog, null, content, null, 5, null)
        c_2.q(
            c_2.o(
                c_2.u(dialog.r(), R.string.ok, null, { dialog1: c_2 ->
                    if (noInput) {
                        callback.onSelect(-1, dialog1)
                    } else {
                        callback.onSelect(-1, dialog1, d.a.a.r.a.a(dialog1).text)
                    }
                }, 2, null),
                R.string.cancel, null, { dialog1: c_2 -> callback.onSelect(-2, dialog1) }, 2, null
            ),
            null, neuText, { dialog1: c_2 ->
                if ("" != neuText) {
                    callback.onSelect(-3, dialog1)
                }
            }, 1, null
        )
        // The input field is added only when the caller expects text, so the positive handler's
        // text read matches this flag.
        if (!noInput) {
            d.a.a.r.a.d(dialog, null, R.string.input_active_code_hint, null, null, 0, null, false, false, null, 509, null)
        }
        dialog.show()
        return dialog
    }

    fun showPrefillInputDialog(
        context: Context,
        content: String,
        prefill: String,
        posText: String,
        callback: SimpleCallback
    ): c_2 {
        val dialog = c_2(context, null, 2, null)
        // 记录输入框的最新内容，选中列表项时一并回调
        var value = ""
        c_2.o(
            c_2.u(
                d.a.a.s.b_2.b(
                    d.a.a.r.a.d(
                        c_2.m(dialog, null, content, null, 5, null),
                        content, null, prefill, null, 0, null, false, false,
                        { _, charSequence -> value = charSequence.toString() }, 250, null
                    ),
                    R.array.export_sort, null, null, 0, false,
                    { _, which, _ -> callback.onSelect(which, value) }, 22, null
                ),
                null, posText, null, 5, null
            ),
            R.string.cancel, null, null, 6, null
        )
        dialog.show()
        return dialog
    }

    fun showMessageDialog(
        context: Context,
        content: String,
        posText: String?,
        negText: String?,
        callback: SimpleCallback
    ) {
        val dialog = c_2(context, null, 2, null)
        c_2.o(
            c_2.u(
                c_2.m(dialog, null, content, null, 5, null),
                null, if (posText?.isEmpty() == true) context.getString(R.string.ok) else posText,
                { callback.onConfirm() }, 1, null
            ),
            null, if (negText?.isEmpty() == true) context.getString(R.string.cancel) else negText,
            null, 5, null
        )
        dialog.show()
    }

    fun showHintInputDialog(
        context: Context,
        hint: String,
        posText: String,
        callback: SimpleCallback?
    ) {
        val dialog = c_2(context, null, 2, null)
        c_2.o(
            c_2.u(
                d.a.a.r.a.d(
                    dialog, hint, null, null, null, 0, null, false, false,
                    { _, input -> callback?.onInput(input) }, 254, null
                ),
                null, posText, { callback?.onConfirm() }, 1, null
            ),
            R.string.cancel, null, null, 6, null
        )
        dialog.show()
    }

    fun showSafFileInfoDialog(context: Context, path: String?, category: Int) {
        // path must be a tree URI string. If no document resolves, the !! accesses below throw.
        val document = SafDocument.fromTreeUri(context, Uri.parse(path))
        val dialog = c_2.o(
            c_2.u(
                d.a.a.q.a.b(c_2(context, null, 2, null), R.layout.dialog_file_info, null, true, false, false, false, 58, null),
                R.string.rename, null, { dialog1: c_2 ->
                    val v1 = dialog1.findViewById<View>(R.id.title) as EditText
                    val s = v1.text.toString()
                    // Renaming only happens when the edited name differs. The result is logged,
                    // not shown to the user.
                    if (document!!.name != s) {
                        val ok = FileUtils.renameTo(document, s)
                        LogUtils.d("new-name: $s, rename result: $ok")
                    }
                    SoftInputUtil.hideSoftInput(v1)
                }, 2, null
            ),
            R.string.cancel, null,
            { dialog1: c_2 -> SoftInputUtil.hideSoftInput(dialog1.findViewById<View>(R.id.title) as EditText) }, 2, null
        )

        val title = dialog.findViewById<TextView>(R.id.title)
        val path1 = dialog.findViewById<TextView>(R.id.path)
        val size = dialog.findViewById<TextView>(R.id.size)
        val time = dialog.findViewById<TextView>(R.id.time)
        val tv_is_hide = dialog.findViewById<TextView>(R.id.is_hide)
        val tv_resolution = dialog.findViewById<TextView>(R.id.resolution)
        val resolution_layout = dialog.findViewById<View>(R.id.resolution_layout)
        title.text = document!!.name
        // Only the last URI path segment is displayed, not the full URI.
        path1.text = if (document.uri != null) document.uri!!.lastPathSegment.toString() else ""
        size.text = Tools.getFileSize(document.size)
        time.text = Tools.getTimeStamp(document.lastModified)
        tv_is_hide.text = context.getText(if (document.isHidden) R.string.yes else R.string.no)
        val type = Tools.guessDocumentType(context, document)
        // 图片类型额外显示分辨率
        if (type == 1) {
            resolution_layout.visibility = View.VISIBLE
            val options = BitmapFactory.Options()
            // With inJustDecodeBounds only the header is read. No pixels are allocated, and
            // outWidth/outHeight are filled in, e.g. "4000 x 3000". If the stream can't be decoded
            // they stay -1, so the text reads "-1 x -1".
            options.inJustDecodeBounds = true
            try {
                // openInputStream can throw if the document is gone. The catch keeps the dialog
                // working; the resolution row is already visible and stays blank.
                val stream = context.contentResolver.openInputStream(document.uri)
                BitmapFactory.decodeStream(stream, null, options)
                val imageWidth = options.outWidth
                val imageHeight = options.outHeight
                ViewHelper.setVisibility(resolution_layout, true)
                tv_resolution.text = "$imageWidth x $imageHeight"
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        dialog.show()
    }

    fun showFileInfoDialog(context: Context, path: String?, category: Int) {
        if (SafHelper.getInstance().isSafUri(path)) {
            showSafFileInfoDialog(context, path, category)
        } else {
            val file = File(path)
            val dialog = c_2.o(
                c_2.u(
                    d.a.a.q.a.b(
                        c_2(context, null, 2, null),
                        R.layout.dialog_file_info,
                        null, true, false, false, false, 58, null
                    ),
                    R.string.rename, null, { dialog1: c_2 ->
                        val v1 = dialog1.findViewById<View>(R.id.title) as EditText
                        val s = v1.text.toString()
                        if (file.name != s) {
                            val ok = FileUtils.renameTo(file, s)
                            LogUtils.d("new-name: $s, rename result: $ok")
                        }
                        SoftInputUtil.hideSoftInput(v1)
                    }, 2, null
                ),
                R.string.cancel, null,
                { dialog1: c_2 -> SoftInputUtil.hideSoftInput(dialog1.findViewById<View>(R.id.title) as EditText) }, 2, null
            )

            val title = dialog.findViewById<TextView>(R.id.title)
            val path1 = dialog.findViewById<TextView>(R.id.path)
            val size = dialog.findViewById<TextView>(R.id.size)
            val time = dialog.findViewById<TextView>(R.id.time)
            val tv_is_hide = dialog.findViewById<TextView>(R.id.is_hide)
            val tv_resolution = dialog.findViewById<TextView>(R.id.resolution)
            val resolution_layout = dialog.findViewById<View>(R.id.resolution_layout)
            title.text = file.name
            // For categories 121 and 124 only "parent/name" is shown, e.g. /a/b/c.jpg gives
            // "b/c.jpg". This requires the file to have a parent directory.
            if (category == 121 || category == 124) {
                path1.text = file.parentFile.name + "/" + file.name
            } else {
                path1.text = file.path
            }
            size.text = Tools.getFileSize(file.length())
            time.text = Tools.getTimeStamp(file.lastModified())
            tv_is_hide.text = context.getText(if (file.isHidden) R.string.yes else R.string.no)
            val type = Tools.guessType(file)
            // 图片类型额外显示分辨率
            if (type == 1) {
                resolution_layout.visibility = View.VISIBLE
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                // Decodes bounds straight from the path. For an unreadable file, outWidth and
                // outHeight stay -1.
                BitmapFactory.decodeFile(path, options)
                val imageWidth = options.outWidth
                val imageHeight = options.outHeight
                ViewHelper.setVisibility(resolution_layout, true)
                tv_resolution.text = "$imageWidth x $imageHeight"
            }
            dialog.show()
        }
    }

    fun showIntroGuide(
        activity: Activity, view: View?, title: String?, text: String?,
        listener: d.b.a.d.d_2?
    ) {
        // Nothing is shown when there is no target view or the activity is no longer active.
        if (view != null && Tools.isActiveActivity(activity)) {
            MaterialIntroView.f_2(activity)
                .c(true)
                .g(d.b.a.f.c_2.CENTER)
                .h(d.b.a.f.b_2.MINIMUM)
                .f(100)
                .d(true)
                .i(true)
                .b(true)
                .e(true)
                .j(text)
                .l(view)
                .k(listener)
                .m(title)
                .n()
        }
    }

    fun showNpbDialog(context: Context): c_2 {
        val dialog = c_2(context, null, 2, null)
        d.a.a.q.a.b(dialog, R.layout.dialog_npb, null, false, false, false, false, 62, null)
        dialog.show()
        return dialog
    }

    fun showRangeDialog(context: Context, range: Range, callback: ValueCallback<Range?>?) {
        val dialog = c_2(context, null, 2, null)
        c_2.o(
            c_2.u(
                d.a.a.r.a.d(
                    c_2.m(dialog, R.string.range_hint, null, null, 6, null),
                    range.start.toString() + "-" + range.end, null, null, null, 0, null, false, false,
                    { dialog1: c_2, input: CharSequence ->
                        var ok = !TextUtils.isEmpty(input)
                        if (ok) {
                            val split =
                                input.toString().split("-").toTypedArray()
                            ok = split.size == 2
                            if (ok) {
                                var error = false
                                try {
                                    val min = split[0].toInt()
                                    val max = split[1].toInt()
                                    // The caller's Range is changed in place before the callback
                                    // runs. It keeps the parsed values even if the callback
                                    // throws.
                                    range.start = min
                                    range.end = max
                                    try {
                                        // A failure inside the callback is only logged. ok stays
                                        // true, so no error toast is shown for it.
                                        callback?.onValue(range)
                                    } catch (e: Exception) {
                                        error = true
                                    }
                                } catch (e: Exception) {
                                    ok = false
                                    error = true
                                }
                                if (error) {
                                    LogUtils.w("自定义文件大小异常")
                                }
                            }
                        }
                        if (!ok) {
                            ToastUtils.showShortToast(dialog1.context, R.string.range_input_err)
                        }
                    }, 254, null
                ),
                R.string.ok, null, null, 6, null
            ),
            R.string.cancel, null, null, 6, null
        )
        dialog.show()
    }

    fun showGrantAccessDialog(activity: FragmentActivity, type: Int) {
        // Types 2 and 3 get the Android/data wording; every other type gets the general storage
        // tip.
        val title =
            if (type == 2 || type == 3) R.string.grant_android_data else R.string.grant_storage_access_tips
        c_2.o(
            c_2.u(
                c_2.m(c_2(activity, null, 2, null), title, null, null, 6, null),
                R.string.action_grant, null, {
                    StorageGrantDialog.newInstance(type)
                        .show(activity.supportFragmentManager, "grant saf")
                }, 2, null
            ),
            R.string.cancel, null,
            { Preferences.getInstance().putBoolean("ignore_grant_export_ext_sd", true) }, 2, null
        ).show()
    }

    fun showSelectAllTips(context: Activity) {
        // Once "never remind" has been saved as true, this tip is never shown again.
        val tips = Preferences.getInstance().getBoolean("no_tips_select_all", false)
        if (!tips) {
            val dialog = c_2(context, null, 2, null)
            c_2.x(dialog, R.string.kindly_tips, null, 2, null)
            c_2.m(dialog, R.string.delete_all_tips, null, null, 6, null)
            // The checkbox state is saved as soon as it toggles, whether or not OK is pressed.
            d.a.a.p.a.b(dialog, R.string.never_remind, null, false, { checked: Boolean ->
                Preferences.getInstance().putBoolean("no_tips_select_all", checked)
            }, 6, null)
            c_2.u(dialog, R.string.ok, null, null, 6, null)
            dialog.show()
        }
    }

    fun showColorPicker(context: Activity, actionBar: View) {
        val themeHelper: ThemeManager = ThemeManager.getInstance()
        val dialog = c_2.o(
            c_2.u(
                d.a.a.q.a.b(
                    c_2(context, null, 2, null),
                    R.layout.dialog_color_picker,
                    null, false, false, false, false, 58, null
                ),
                R.string.ok, null, { dialog: c_2 ->
                    val colorPickerSecondary = d.a.a.q.a.c(dialog)
                        .findViewById<View>(R.id.color_picker_secondary) as LineColorPicker
                    // Store the colour before posting UPDATE_THEME so subscribers read the new
                    // value. Then reload, and take primaryColor from the reloaded preferences for
                    // the system bars.
                    themeHelper.setPrimaryColor(colorPickerSecondary.color)
                    org.greenrobot.eventbus.c_2.c().l(EventMessage(ActionType.UPDATE_THEME))
                    themeHelper.loadPreferences()
                    val color1 = themeHelper.primaryColor
                    // The colour is logged as its signed decimal int, e.g. "-16738680".
                    Analytics.getInstance().onEventWithParam("selected_color", color1.toString() + "")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        themeHelper.setStatusBarColor(context, color1)
                        themeHelper.setNavigationBarColor(context, color1)
                    }
                }, 2, null
            ),
            R.string.cancel, null, {
                // Undoes the live preview by reapplying the colour that is still stored, since
                // cancel never calls setPrimaryColor.
                val color1 = themeHelper.primaryColor
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    themeHelper.setStatusBarColor(context, color1)
                    themeHelper.setNavigationBarColor(context, color1)
                }
                actionBar.setBackgroundColor(color1)
            }, 2, null
        )
        val v1 = d.a.a.q.a.c(dialog)
        val colorPickerPrimary = v1.findViewById<View>(R.id.color_picker_primary) as LineColorPicker
        val colorPickerSecondary = v1.findViewById<View>(R.id.color_picker_secondary) as LineColorPicker
        val colors: IntArray = ColorPalette.getPrimaryColors(context)
        colorPickerPrimary.colors = colors
        val finalColors = colorPickerPrimary.colors
        // 找到当前主题色所在的色系并选中
        for (color in finalColors) {
            val colors2 = ColorPalette.getShadeColors(context, color)
            for (color2 in colors2) {
                if (color2 == themeHelper.primaryColor) {
                    colorPickerPrimary.setSelectedColor(color)
                    colorPickerSecondary.colors = ColorPalette.getShadeColors(context, color)
                    colorPickerSecondary.setSelectedColor(color2)
                    break
                }
            }
        }
        // Picker changes preview straight away on the status bar and action bar. The theme is only
        // written in the OK handler, and cancel restores the stored colour.
        colorPickerPrimary.setOnColorChangedListener { c ->
            onPrimaryColorChanged(
                themeHelper,
                context,
                actionBar,
                colorPickerSecondary,
                colorPickerPrimary,
                c
            )
        }
        colorPickerSecondary.setOnColorChangedListener { c ->
            onSecondaryColorChanged(
                themeHelper,
                context,
                actionBar,
                c
            )
        }
        dialog.show()
    }

    fun showShareDialog(context: Activity): c_2 {
        val dialog = c_2(context, null, 2, null)
        d.a.a.s.a.f(dialog, R.array.share_me, null, null, false, { _, which, _ ->
            if (which == 1) {
                AppUtils.shareCurrentApp(context)
            } else {
                ShareUtils.shareText(context, context.getString(R.string.share_me_text))
            }
        }, 14, null)
        dialog.show()
        return dialog
    }

    fun showSingleChoiceDialog(
        context: Context, checkedIndex: Int,
        @ArrayRes arrayRes: Int?, callback: ValueCallback<Int>
    ): c_2 {
        val dialog = c_2(context, null, 2, null)
        d.a.a.s.b_2.b(
            dialog, arrayRes, null, null, checkedIndex, false,
            { dialog1, which, text -> callback.onValue(which) }, 22, null
        )
        dialog.show()
        return dialog
    }

    fun showChoiceListDialog(
        context: Context, checkedIndex: Int,
        items: List<CharSequence>?, callback: ValueCallback<Int>
    ): c_2 {
        val dialog = c_2(context, null, 2, null)
        d.a.a.s.b_2.b(
            dialog, null, items, null, checkedIndex, false,
            { dialog1, which, text -> callback.onValue(which) }, 21, null
        )
        dialog.show()
        return dialog
    }

    fun showSortDialog(context: Context, callback: ValueCallback<Int>): c_2 {
        // The stored sort index, default 0, is preselected. Saving the new choice is up to the
        // callback.
        val sort = Preferences.getInstance().getInt("sort_type", 0)
        return showSingleChoiceDialog(context, sort, R.array.sort, callback)
    }

    fun showPrivacyStatement(context: Activity, callback: ValueCallback<Any>?) {
        val dialog = c_2.q(
            c_2.o(
                c_2.u(
                    d.a.a.q.a.b(
                        c_2(context, null, 2, null),
                        R.layout.statement,
                        null, true, false, false, false, 58, null
                    ),
                    R.string.agree, null, { callback?.onValue(-1) }, 2, null
                ),
                R.string.cancel, null, { callback?.onValue(-2) }, 2, null
            ),
            R.string.never_remind, null, { callback?.onValue(-3) }, 2, null
        )

        val view = d.a.a.q.a.c(dialog)
        val content = view.findViewById<TextView>(R.id.statement_content)
        val text = context.getString(R.string.statement_content)
        val builder = SpannableStringBuilder(text)
        try {
            // The span offsets are fixed character positions in R.string.statement_content: [11,
            // 19) and [20, 28), end exclusive. They must be kept in step with the wording of every
            // translation of that string. If a translation is too short, setSpan throws, the catch
            // below swallows it, and the text appears with no links.
            builder.setSpan(LinkSpan(context, 1), 11, 19, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            builder.setSpan(
                ForegroundColorSpan(context.resources.getColor(R.color.color_primary)),
                11,
                19,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            builder.setSpan(LinkSpan(context, 0), 20, 28, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            builder.setSpan(
                ForegroundColorSpan(context.resources.getColor(R.color.color_primary)),
                20,
                28,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        content.text = builder
        // Without LinkMovementMethod the TextView never passes taps to the LinkSpan ranges, so the
        // links would render but do nothing.
        content.movementMethod = LinkMovementMethod.getInstance()
        dialog.show()
    }

    companion object {
        /**
         * Created on first read of getInstance2 and reused after that.
         */
        private var instance: DialogHelper? = null

        @JvmStatic
        val getInstance2: DialogHelper?
            get() {
                if (instance == null) {
                    instance = DialogHelper()
                }
                return instance
            }

        private fun onPrimaryColorChanged(
            themeHelper: ThemeManager, activity: Activity,
            actionBar: View, secondary: LineColorPicker, primary: LineColorPicker, color: Int
        ) {
            themeHelper.setStatusBarColor(activity, color)
            actionBar.setBackgroundColor(color)
            // The secondary picker is refilled with the shades of the newly chosen primary, and
            // the primary itself is preselected among them.
            secondary.colors = ColorPalette.getShadeColors(activity, primary.color)
            secondary.setSelectedColor(primary.color)
        }

        private fun onSecondaryColorChanged(
            themeHelper: ThemeManager, activity: Activity,
            actionBar: View, color: Int
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                themeHelper.setStatusBarColor(activity, color)
                themeHelper.setNavigationBarColor(activity, color)
            }
            actionBar.setBackgroundColor(color)
        }
    }
}
