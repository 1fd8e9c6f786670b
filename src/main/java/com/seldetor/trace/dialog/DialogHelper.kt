/*
 * Builds and shows the app's MaterialDialog-based dialogs: confirmations, text inputs,
 * single-choice lists, file details, a size range entry, a theme color picker, a share list and a
 * privacy statement, plus an intro highlight over a view. One DialogHelper is reached through the
 * companion's lazily created shared property and keeps no state between calls. Most methods build
 * a fresh dialog, wire its buttons to the caller's SimpleCallback or ValueCallback and show it
 * before returning. Other effects come from Analytics events, Preferences flags, file renames, or
 * ThemeManager changes followed by an EventBus theme update.
 */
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
import com.seldetor.intro.view.shape.Focus
import com.seldetor.intro.view.shape.FocusGravity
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
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.checkbox.checkBoxPrompt
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.input.getInputField
import com.afollestad.materialdialogs.input.input
import com.afollestad.materialdialogs.list.listItems
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import guide.intro.view.listener.IntroListener
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.util.Random

/**
 * The private constructor means instances can only come from the companion's shared getter.
 */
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
        // A null or empty message skips the dialog entirely, so neither button event is logged.
        if (TextUtils.isEmpty(message)) {
            return
        }
        val dialog = MaterialDialog(context)
        dialog.title(text = title)
        dialog.message(text = message)
        // Both buttons report under the same event name, told apart by the "ok" or "cancel"
        // parameter. The callback runs only on confirm, after the event is logged.
        dialog.positiveButton(text = positiveText) {
            Analytics.getInstance().onEventWithParam(eventName, "ok")
            callback?.onConfirm()
        }
        dialog.negativeButton(R.string.cancel) { Analytics.getInstance().onEventWithParam(eventName, "cancel") }
        dialog.show()
    }

    /**
     * Passes a null event name and a null callback, so confirm does nothing beyond the analytics
     * call.
     */
    fun showConfirm(context: Context, title: String?, message: String?, positiveText: String?) {
        showConfirmWithCallback(context, title, message, positiveText, null, null)
    }

    fun showUpgradeDialog(activity: Activity, upgrade: Upgrade?) {
        // A null upgrade shows nothing.
        if (upgrade == null) {
            return
        }
        val sb = StringBuilder()
        // A coin flip picks one of two title prefixes, and the version name follows in corner
        // brackets, giving prefix「version_name」.
        val rand = Random().nextBoolean()
        val title1 = if (rand) "天上掉下个新版本" else "石头里蹦出个新版本"
        sb.append(title1).append("「").append(upgrade.version_name).append("」")
        val title = sb.toString()
        // A null or empty log becomes an empty message.
        val message = if (TextUtils.isEmpty(upgrade.log)) "" else upgrade.log
        val dialog2 = MaterialDialog(activity).title(text = title).message(text = message)
            .positiveButton(text = "更新") {
                // Hands the upgrade URL to whatever app handles ACTION_VIEW.
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(upgrade.url)
                activity.startActivity(intent)
                Analytics.getInstance().onEventWithParam("check_update", "0")
            }
            .negativeButton(R.string.cancel) { Analytics.getInstance().onEvent("ignore_update") }
        // The dialog is shown only while the activity window has focus; otherwise the built dialog
        // is simply not shown.
        if (ViewHelper.hasWindowFocus(activity)) {
            dialog2.show()
        }
    }

    /**
     * 展示一个空的list对话框
     */
    fun showListDialog(context: Context, callback: ValueCallback<Any>): Dialog {
        // Built around R.layout.fragment_list but not shown here, so the caller must show the
        // returned Dialog. Confirm reports the value 0.
        val dialog = MaterialDialog(context)
        return dialog.customView(R.layout.fragment_list, scrollable = true).cancelOnTouchOutside(true)
            .positiveButton(R.string.ok) { callback.onValue(0) }
            .negativeButton(R.string.cancel)
    }

    /**
     * Uses -1, -2 and -3 as button codes, the same values as DialogInterface BUTTON_POSITIVE,
     * BUTTON_NEGATIVE and BUTTON_NEUTRAL.
     */
    fun showActiveCodeDialog(
        context: Context,
        content: String,
        neuText: String,
        noInput: Boolean,
        callback: SimpleCallback
    ): MaterialDialog {
        val dialog = MaterialDialog(context)
        dialog.message(text = content)
        // noAutoDismiss keeps the dialog open after any button press, so the callback must dismiss
        // it through the dialog it receives.
        dialog.noAutoDismiss()
            .positiveButton(R.string.ok) { dialog1: MaterialDialog ->
                if (noInput) {
                    callback.onSelect(-1, dialog1)
                } else {
                    // When input is enabled, the current field text is passed as a third argument.
                    callback.onSelect(-1, dialog1, dialog1.getInputField().text)
                }
            }
            .negativeButton(R.string.cancel) { dialog1: MaterialDialog -> callback.onSelect(-2, dialog1) }
            .neutralButton(text = neuText) { dialog1: MaterialDialog ->
                if ("" != neuText) {
                    // An empty neutral label suppresses the callback, so a blank neutral button
                    // does nothing.
                    callback.onSelect(-3, dialog1)
                }
            }
        // The input field is added only when noInput is false, which is the same condition under
        // which the positive handler reads getInputField.
        if (!noInput) {
            dialog.input(hintRes = R.string.input_active_code_hint)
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
    ): MaterialDialog {
        val dialog = MaterialDialog(context)
        // 记录输入框的最新内容，选中列表项时一并回调
        var value = ""
        // The content also serves as the input hint. Item 0 of R.array.export_sort starts
        // selected. Picking an item reports its index together with the latest typed text, so
        // choosing the second item after typing abc gives onSelect(1, "abc").
        dialog.message(text = content)
            .input(hint = content, prefill = prefill) { _, charSequence -> value = charSequence.toString() }
            .listItemsSingleChoice(R.array.export_sort, initialSelection = 0) { _, which, _ ->
                callback.onSelect(which, value)
            }
            .positiveButton(text = posText)
            .negativeButton(R.string.cancel)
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
        // Only a non-null empty label is replaced with the OK or Cancel string; a null label goes
        // to the library unchanged.
        val dialog = MaterialDialog(context)
        dialog.message(text = content)
            .positiveButton(
                text = if (posText?.isEmpty() == true) context.getString(R.string.ok) else posText
            ) { callback.onConfirm() }
            .negativeButton(text = if (negText?.isEmpty() == true) context.getString(R.string.cancel) else negText)
        dialog.show()
    }

    fun showHintInputDialog(
        context: Context,
        hint: String,
        posText: String,
        callback: SimpleCallback?
    ) {
        // The typed text reaches the callback through onValue, separately from the onConfirm call
        // on the positive button. A null callback turns both into no-ops.
        val dialog = MaterialDialog(context)
        dialog.input(hint = hint) { _, input -> callback?.onValue(input) }
            .positiveButton(text = posText) { callback?.onConfirm() }
            .negativeButton(R.string.cancel)
        dialog.show()
    }

    fun showSafFileInfoDialog(context: Context, path: String?, category: Int) {
        // Resolves the path as a tree URI document, then fills the same file-info layout that
        // showFileInfoDialog uses.
        val document = SafDocument.fromTreeUri(context, Uri.parse(path))
        // Rename compares the edited title with the current name, so an unchanged name skips
        // FileUtils.renameTo; the result is only logged. Both buttons hide the keyboard from the
        // title field.
        val dialog = MaterialDialog(context).customView(R.layout.dialog_file_info, scrollable = true)
            .positiveButton(R.string.rename) { dialog1: MaterialDialog ->
                val v1 = dialog1.findViewById<View>(R.id.title) as EditText
                val s = v1.text.toString()
                if (document!!.name != s) {
                    val ok = FileUtils.renameTo(document, s)
                    LogUtils.d("new-name: $s, rename result: $ok")
                }
                SoftInputUtil.hideSoftInput(v1)
            }
            .negativeButton(R.string.cancel) { dialog1: MaterialDialog ->
                SoftInputUtil.hideSoftInput(dialog1.findViewById<View>(R.id.title) as EditText)
            }

        // Views can be looked up before show because customView has already inflated the layout
        // into the dialog.
        val title = dialog.findViewById<TextView>(R.id.title)
        val path1 = dialog.findViewById<TextView>(R.id.path)
        val size = dialog.findViewById<TextView>(R.id.size)
        val time = dialog.findViewById<TextView>(R.id.time)
        val tv_is_hide = dialog.findViewById<TextView>(R.id.is_hide)
        val tv_resolution = dialog.findViewById<TextView>(R.id.resolution)
        val resolution_layout = dialog.findViewById<View>(R.id.resolution_layout)
        title.text = document!!.name
        // Shows only the last path segment of the document URI, or an empty string when there is
        // no URI.
        path1.text = if (document.uri != null) document.uri!!.lastPathSegment.toString() else ""
        size.text = Tools.getFileSize(document.size)
        time.text = Tools.getTimeStamp(document.lastModified)
        tv_is_hide.text = context.getText(if (document.isHidden) R.string.yes else R.string.no)
        val type = Tools.guessDocumentType(context, document)
        // 图片类型额外显示分辨率
        if (type == 1) {
            resolution_layout.visibility = View.VISIBLE
            // inJustDecodeBounds reads only the image header, so outWidth and outHeight are filled
            // without allocating pixels. For example, a 4000 by 3000 photo shows as "4000 x 3000".
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            // Opening the stream can throw. A failure is printed, and the resolution text is left
            // unset.
            try {
                val stream = context.contentResolver.openInputStream(document.uri)
                // use closes the stream after decoding. A null stream skips decoding and leaves
                // both dimensions at 0, so the row reads "0 x 0".
                stream?.use { BitmapFactory.decodeStream(it, null, options) }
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
        // SAF URIs go to showSafFileInfoDialog; any other path is treated as a plain filesystem
        // path.
        if (SafHelper.getInstance().isSafUri(path)) {
            showSafFileInfoDialog(context, path, category)
        } else {
            val file = File(path)
            val dialog = MaterialDialog(context).customView(R.layout.dialog_file_info, scrollable = true)
                .positiveButton(R.string.rename) { dialog1: MaterialDialog ->
                    val v1 = dialog1.findViewById<View>(R.id.title) as EditText
                    val s = v1.text.toString()
                    if (file.name != s) {
                        val ok = FileUtils.renameTo(file, s)
                        LogUtils.d("new-name: $s, rename result: $ok")
                    }
                    SoftInputUtil.hideSoftInput(v1)
                }
                .negativeButton(R.string.cancel) { dialog1: MaterialDialog ->
                    SoftInputUtil.hideSoftInput(dialog1.findViewById<View>(R.id.title) as EditText)
                }

            val title = dialog.findViewById<TextView>(R.id.title)
            val path1 = dialog.findViewById<TextView>(R.id.path)
            val size = dialog.findViewById<TextView>(R.id.size)
            val time = dialog.findViewById<TextView>(R.id.time)
            val tv_is_hide = dialog.findViewById<TextView>(R.id.is_hide)
            val tv_resolution = dialog.findViewById<TextView>(R.id.resolution)
            val resolution_layout = dialog.findViewById<View>(R.id.resolution_layout)
            title.text = file.name
            // Categories 121 and 124 show only the parent folder name and the file name, such as
            // parent/name.jpg; every other category shows the full path.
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
                // Decodes the bounds straight from the path, with the same header-only options as
                // the SAF variant.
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
        listener: IntroListener?
    ) {
        // Nothing is shown when the target view is null or when Tools.isActiveActivity rejects the
        // activity.
        if (view != null && Tools.isActiveActivity(activity)) {
            // The title is passed only as the usage id and is not displayed; the text becomes the
            // info text next to the highlighted view.
            MaterialIntroView.Builder(activity)
                .enableDotAnimation(true)
                .setFocusGravity(FocusGravity.CENTER)
                .setFocusType(Focus.MINIMUM)
                .setDelayMillis(100)
                .enableFadeAnimation(true)
                .setShowOnce(true)
                .dismissOnTouch(true)
                .enableIcon(true)
                .setInfoText(text)
                .setTarget(view)
                .setListener(listener)
                .setUsageId(title)
                .show()
        }
    }

    fun showNpbDialog(context: Context): MaterialDialog {
        // A bare custom-view dialog with no buttons, returned so the caller can update its content
        // and dismiss it.
        val dialog = MaterialDialog(context)
        dialog.customView(R.layout.dialog_npb)
        dialog.show()
        return dialog
    }

    fun showRangeDialog(context: Context, range: Range, callback: ValueCallback<Range?>?) {
        val dialog = MaterialDialog(context)
        dialog.message(R.string.range_hint)
            .input(hint = range.start.toString() + "-" + range.end) { dialog1: MaterialDialog, input: CharSequence ->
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
                            // The passed Range is changed in place before the callback runs, so
                            // the caller's object holds the new bounds even if the callback
                            // throws.
                            range.start = min
                            range.end = max
                            // A callback exception is only logged as a warning. Because ok stays
                            // true, no toast is shown.
                            try {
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
            }
            .positiveButton(R.string.ok)
            .negativeButton(R.string.cancel)
        dialog.show()
    }

    fun showGrantAccessDialog(activity: FragmentActivity, type: Int) {
        val title =
            if (type == 2 || type == 3) R.string.grant_android_data else R.string.grant_storage_access_tips
        MaterialDialog(activity).message(title)
            .positiveButton(R.string.action_grant) {
                // Grant opens StorageGrantDialog with the same type. Cancel sets
                // ignore_grant_export_ext_sd to true.
                StorageGrantDialog.newInstance(type)
                    .show(activity.supportFragmentManager, "grant saf")
            }
            .negativeButton(R.string.cancel) { Preferences.getInstance().putBoolean("ignore_grant_export_ext_sd", true) }
            .show()
    }

    fun showSelectAllTips(context: Activity) {
        // The tip keeps appearing until the checkbox is ticked. The flag is written on every
        // checkbox change, so unticking before closing clears it again.
        val tips = Preferences.getInstance().getBoolean("no_tips_select_all", false)
        if (!tips) {
            val dialog = MaterialDialog(context)
            dialog.title(R.string.kindly_tips)
            dialog.message(R.string.delete_all_tips)
            dialog.checkBoxPrompt(R.string.never_remind) { checked: Boolean ->
                Preferences.getInstance().putBoolean("no_tips_select_all", checked)
            }
            dialog.positiveButton(R.string.ok)
            dialog.show()
        }
    }

    fun showColorPicker(context: Activity, actionBar: View) {
        val themeHelper: ThemeManager = ThemeManager.getInstance()
        // Confirm saves the secondary picker's color as the primary color, posts UPDATE_THEME on
        // the default EventBus and reloads preferences. It then applies the reloaded color to the
        // system bars, which are touched only on Lollipop and later.
        val dialog = MaterialDialog(context).customView(R.layout.dialog_color_picker, scrollable = false)
            .positiveButton(R.string.ok) { dialog: MaterialDialog ->
                val colorPickerSecondary = dialog.getCustomView()
                    .findViewById<View>(R.id.color_picker_secondary) as LineColorPicker
                themeHelper.setPrimaryColor(colorPickerSecondary.color)
                EventBus.getDefault().post(EventMessage(ActionType.UPDATE_THEME))
                themeHelper.loadPreferences()
                val color1 = themeHelper.primaryColor
                Analytics.getInstance().onEventWithParam("selected_color", color1.toString() + "")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    themeHelper.setStatusBarColor(context, color1)
                    themeHelper.setNavigationBarColor(context, color1)
                }
            }
            .negativeButton(R.string.cancel) {
                // Cancel reapplies the stored primary color to the system bars and the action bar,
                // overwriting the preview painted by the color-change listeners.
                val color1 = themeHelper.primaryColor
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    themeHelper.setStatusBarColor(context, color1)
                    themeHelper.setNavigationBarColor(context, color1)
                }
                actionBar.setBackgroundColor(color1)
            }
        val v1 = dialog.getCustomView()
        val colorPickerPrimary = v1.findViewById<View>(R.id.color_picker_primary) as LineColorPicker
        val colorPickerSecondary = v1.findViewById<View>(R.id.color_picker_secondary) as LineColorPicker
        val colors: IntArray = ColorPalette.getPrimaryColors(context)
        colorPickerPrimary.colors = colors
        val finalColors = colorPickerPrimary.colors
        // 找到当前主题色所在的色系并选中
        for (color in finalColors) {
            // For each primary swatch, its shade list is searched for the current theme color. A
            // match selects that swatch and fills the secondary picker with its shades. The break
            // exits only the shade loop, and the scan of later swatches continues.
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
        // Picking a primary swatch previews it on the status bar and action bar, then reloads the
        // secondary picker with that swatch's shades.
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
        // Picking a shade previews it on both system bars and the action bar; nothing is saved
        // until confirm.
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

    fun showShareDialog(context: Activity): MaterialDialog {
        val dialog = MaterialDialog(context)
        // Index 1 shares the app itself; every other index shares the share_me_text string.
        dialog.listItems(R.array.share_me) { _, which, _ ->
            if (which == 1) {
                AppUtils.shareCurrentApp(context)
            } else {
                ShareUtils.shareText(context, context.getString(R.string.share_me_text))
            }
        }
        dialog.show()
        return dialog
    }

    fun showSingleChoiceDialog(
        context: Context, checkedIndex: Int,
        @ArrayRes arrayRes: Int?, callback: ValueCallback<Int>
    ): MaterialDialog {
        val dialog = MaterialDialog(context)
        // checkedIndex preselects an item, and the callback receives the index of the item chosen.
        dialog.listItemsSingleChoice(arrayRes, initialSelection = checkedIndex) { dialog1, which, text ->
            callback.onValue(which)
        }
        dialog.show()
        return dialog
    }

    fun showChoiceListDialog(
        context: Context, checkedIndex: Int,
        items: List<CharSequence>?, callback: ValueCallback<Int>
    ): MaterialDialog {
        val dialog = MaterialDialog(context)
        // Works like showSingleChoiceDialog, but the items are passed in directly instead of
        // coming from an array resource.
        dialog.listItemsSingleChoice(items = items, initialSelection = checkedIndex) { dialog1, which, text ->
            callback.onValue(which)
        }
        dialog.show()
        return dialog
    }

    fun showSortDialog(context: Context, callback: ValueCallback<Int>): MaterialDialog {
        // The saved sort_type preference, defaulting to 0, becomes the preselected index in
        // R.array.sort.
        val sort = Preferences.getInstance().getInt("sort_type", 0)
        return showSingleChoiceDialog(context, sort, R.array.sort, callback)
    }

    fun showPrivacyStatement(context: Activity, callback: ValueCallback<Any>?) {
        // Reports -1 for agree, -2 for cancel and -3 for never remind, the same codes as
        // showActiveCodeDialog.
        val dialog = MaterialDialog(context).customView(R.layout.statement, scrollable = true)
            .positiveButton(R.string.agree) { callback?.onValue(-1) }
            .negativeButton(R.string.cancel) { callback?.onValue(-2) }
            .neutralButton(R.string.never_remind) { callback?.onValue(-3) }

        val view = dialog.getCustomView()
        val content = view.findViewById<TextView>(R.id.statement_content)
        val text = context.getString(R.string.statement_content)
        val builder = SpannableStringBuilder(text)
        try {
            // Characters 11 to 19 and 20 to 28 of the statement string, end-exclusive, become
            // LinkSpans with ids 1 and 0, each tinted with color_primary. If the string is shorter
            // than 28 characters, setSpan throws. The catch absorbs that, so the text still shows,
            // possibly without some spans.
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
        // LinkMovementMethod is what makes the LinkSpans respond to taps.
        content.movementMethod = LinkMovementMethod.getInstance()
        dialog.show()
    }

    /**
     * Holds the single lazily created instance and the preview handlers used by the color picker.
     */
    companion object {
        /**
         * Created on first read of shared and reused after that.
         */
        private var instance: DialogHelper? = null

        @JvmStatic
        val shared: DialogHelper?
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
            // Previews only the status bar and the action bar. The secondary picker is rebuilt
            // from primary.color, not from the color argument, and the swatch color itself is
            // preselected.
            themeHelper.setStatusBarColor(activity, color)
            actionBar.setBackgroundColor(color)
            secondary.colors = ColorPalette.getShadeColors(activity, primary.color)
            secondary.setSelectedColor(primary.color)
        }

        private fun onSecondaryColorChanged(
            themeHelper: ThemeManager, activity: Activity,
            actionBar: View, color: Int
        ) {
            // System bar colors are applied only on Lollipop and later, while the action bar is
            // recolored on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                themeHelper.setStatusBarColor(activity, color)
                themeHelper.setNavigationBarColor(activity, color)
            }
            actionBar.setBackgroundColor(color)
        }
    }
}
