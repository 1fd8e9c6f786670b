/*
 * Replaces one of Typeface's static fonts with a font loaded from the app's assets. Loaded
 * typefaces are cached by asset path through SoftReferences, so an asset is reloaded only after
 * the garbage collector clears its entry. setDefaultFontFromAsset loads or reuses the typeface and
 * then writes it into Typeface's MONOSPACE field by reflection. Only views that use the monospace
 * family pick up the change.
 */
package com.seldetor.trace.utils;

import android.content.Context;
import android.graphics.Typeface;

import androidx.annotation.NonNull;

import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class FontUtils {

    /**
     * Values are SoftReferences, so entries can be cleared under memory pressure; the key remains
     * and the typeface is recreated on the next request.
     */
    private static final Map<String, SoftReference<Typeface>> cache = new HashMap<>();

    //创建字体文件
    private static Typeface createTypefaceFromAsset(Context context, String assetPath) {
        SoftReference<Typeface> typefaceSoftReference = cache.get(assetPath);
        Typeface cached = typefaceSoftReference == null ? null : typefaceSoftReference.get();
        if (cached == null) {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            // Replaces any cleared reference for this path with a new one.
            cache.put(assetPath, new SoftReference<>(typeface));
            return typeface;
        }
        return cached;
    }

    //通过反射修改系统属性
    private static void modifyObjectField(Object obj, String fieldName, Object value) {
        try {
            Field localField = Typeface.class.getDeclaredField(fieldName);
            localField.setAccessible(true);
            // With obj null this sets a static field. A missing or inaccessible field is caught
            // and printed, leaving Typeface unchanged.
            localField.set(obj, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //从assets设置默认字体
    public static void setDefaultFontFromAsset(@NonNull Context context, @NonNull String assetPath) {
        setSystemDefaultFont(createTypefaceFromAsset(context, assetPath));
    }

    //设置系统字体
    private static void setSystemDefaultFont(@NonNull Typeface typeface) {
        FontUtils.modifyObjectField(null, "MONOSPACE", typeface);
    }

}
