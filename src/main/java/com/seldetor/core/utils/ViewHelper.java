/*
 * Static helpers for views: adding children, searching down or up the tree by class or id,
 * toggling visibility, enabled state and menu items, posting delayed actions, and releasing
 * drawables. Most helpers return or do nothing on a null view. postDelayed, requestFocusDelayed,
 * setPadding, setPaddingLeft, setEditTextCursorEnd and setVisibilityDelayed use their view
 * argument directly. The class holds no state.
 */
package com.seldetor.core.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHelper {

    /**
     * With lp null, addView applies the parent's default layout params.
     */
    public static void addChildView(ViewGroup parentView, View childView, ViewGroup.LayoutParams lp) {
        if (parentView == null || childView == null) {
            return;
        }
        if (lp != null) {
            parentView.addView(childView, lp);
        } else {
            parentView.addView(childView);
        }
    }

    /**
     * Depth-first and pre-order: each child is tested before its own subtree and before later
     * siblings, and the first match wins. rootView itself is never tested, and null means no
     * match.
     */
    public static <T extends View> T findChildView(View rootView, Class<T> clazz) {
        T targetView = null;

        if (rootView == null || clazz == null) {
            return targetView;
        }

        if (rootView instanceof ViewGroup) {
            ViewGroup vgView = (ViewGroup) rootView;
            int childCount = vgView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childView = vgView.getChildAt(i);

                // Matches the exact class or a class whose direct superclass is clazz; a class two
                // levels below clazz does not match.
                if (childView.getClass().equals(clazz) || childView.getClass().getGenericSuperclass().equals(clazz)) {
                    return (T) childView;
                }

                childView = findChildView(childView, clazz);
                if (childView != null) {
                    return (T) childView;
                }
            }
        }

        return targetView;
    }

    /**
     * 返回 ViewGroup 最后一个子节点
     */
    public static View findLastChildView(ViewGroup viewGroup) {
        if (viewGroup != null && viewGroup.getChildCount() > 0) {
            return viewGroup.getChildAt(viewGroup.getChildCount() - 1);
        }
        return null;
    }

    /**
     * 查找指定 id 对应的父视图
     */
    public static View findParentView(View view, int id) {
        View targetView = null;
        if (view == null) {
            return targetView;
        }

        // Starts at the parent, so view's own id is never matched. A non-View parent at the top of
        // the hierarchy ends the walk, which yields the nearest ancestor with the id, or null.
        View parentView = view.getParent() instanceof View ? (View) view.getParent() : null;
        while (parentView != null) {
            if (parentView.getId() == id) {
                targetView = parentView;
                break;
            }
            parentView = parentView.getParent() instanceof View ? (View) parentView.getParent() : null;
        }
        return targetView;
    }

    /**
     * Only an Activity context can answer; any other context, including null, gives false.
     */
    public static boolean hasWindowFocus(Context context) {
        if (context instanceof Activity) {
            return ((Activity) context).hasWindowFocus();
        } else {
            return false;
        }
    }

    public static boolean isVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * 延迟 100ms
     */
    public static void postDelayed(View view, Runnable runnable) {
        view.postDelayed(runnable, 100);
    }

    /**
     * Focus is requested after delimillis on the view's message queue; editText must not be null.
     */
    public static void requestFocusDelayed(View editText, long delimillis) {
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                editText.requestFocus();
            }
        }, delimillis);
    }

    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable d) {
        if (view == null || d == null) {
            return;
        }

        // setBackground exists from API 16; older versions fall back to the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(d);
        } else {
            view.setBackgroundDrawable(d);
        }
    }

    /**
     * Only direct children change; the group itself and grandchildren keep their state, and a
     * non-group view is left alone.
     */
    public static void setChildrenEnabled(View v, boolean flag) {
        if (v instanceof ViewGroup) {
            ViewGroup vgView = (ViewGroup) v;
            int childCount = vgView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                setEnabled(vgView.getChildAt(i), flag);
            }
        }
    }

    public static void setEditTextCursorEnd(EditText editText) {
        // Puts the cursor after the last character, so the text "abc" gives selection index 3.
        editText.setSelection(editText.getText().length());
    }

    public static void setEnabled(View view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    public static void setMenuItemIcon(Menu menu, int itemId, int resId) {
        if (menu != null) {
            MenuItem item = menu.findItem(itemId);
            if (item != null) {
                item.setIcon(resId);
            }
        }
    }

    public static void setMenuItemShowAction(Menu menu, int itemId, int showAskAction) {
        if (menu != null) {
            MenuItem item = menu.findItem(itemId);
            if (item != null) {
                item.setShowAsAction(showAskAction);
            }
        }
    }

    public static void setMenuItemVisible(Menu menu, int itemId, boolean visible) {
        if (menu != null) {
            MenuItem item = menu.findItem(itemId);
            if (item != null) {
                item.setVisible(visible);
            }
        }
    }

    public static void setPadding(View view, int padding) {
        view.setPadding(padding, padding, padding, padding);
    }

    public static void setPaddingLeft(View view, int padding) {
        // Only the left edge changes; top, right and bottom are read back and kept.
        view.setPadding(padding, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
    }

    /**
     * Null or empty content leaves the view untouched, neither hidden nor cleared; the
     * three-argument form hides it instead.
     */
    public static void setText(TextView textView, String content) {
        if (textView != null && !TextUtils.isEmpty(content)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(content);
        }
    }

    /**
     * Hides with GONE when visible is false or content is null or empty, so the view takes no
     * space.
     */
    public static void setText(TextView textView, boolean visible, String content) {
        if (textView != null) {
            if (visible && !TextUtils.isEmpty(content)) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(content);
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }

    public static void setVisibility(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * view must be non-null when posting; the visibility change runs after delayMillis.
     */
    public static void setVisibilityDelayed(final View view, final boolean visible, long delayMillis) {
        view.postDelayed(() -> {
            setVisibility(view, visible);
        }, delayMillis);
    }

    /**
     * Recursively detaches drawable callbacks, so drawables stop referencing these views, then
     * empties each group after its children are handled.
     */
    public static void unbindDrawables(View view) {
        if (view == null) {
            return;
        }

        // Clearing the callback before resetting the background detaches the drawable from this
        // view.
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
            view.setBackgroundResource(0);
        }
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            if (imageView.getDrawable() != null) {
                imageView.getDrawable().setCallback(null);
                imageView.setImageDrawable(null);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }

            // AdapterView throws UnsupportedOperationException from removeAllViews, so its
            // children stay attached.
            if (!(view instanceof AdapterView)) {
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    /**
     * Same upward walk as the id form, matching the exact class or a class whose direct superclass
     * is clazz; returns the nearest such ancestor or null.
     */
    public static <T extends View> T findParentView(View view, Class<T> clazz) {
        T targetView = null;
        if (view == null || clazz == null) {
            return targetView;
        }

        View parentView = view.getParent() instanceof View ? (View) view.getParent() : null;
        while (parentView != null) {
            if (parentView.getClass().equals(clazz) || parentView.getClass().getGenericSuperclass().equals(clazz)) {
                return (T) parentView;
            }

            parentView = parentView.getParent() instanceof View ? (View) parentView.getParent() : null;
        }

        return targetView;
    }
}
