/*
 * Static helpers that tint drawables through DrawableCompat and switch an ImageView's checked
 * drawable state. Each tint method wraps its input and returns the wrapped drawable, which is the
 * one carrying the tint and so the one to put on a view, as the View overload does.
 */
package com.norvenia.neuro.controls;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.widget.ImageView;

import com.norvenia.neuro.R;

public class ViewUtils {
    /**
     * State sets handed to setImageState by setChecked; the empty one clears the checked state.
     */
    private static final int[] STATE_CHECKED = { android.R.attr.state_checked };
    private static final int[] STATE_UNCHECKED = {};

    public static void compatTintList(View view) {
        // Views other than ImageView are left untouched.
        if(view instanceof ImageView){
            ImageView imageView = (ImageView) view;
            imageView.setImageDrawable(compatTintList(imageView.getResources(),
                    imageView.getDrawable(), R.color.light_grey_btn_icon));
            imageView.invalidate();
        }
    }

    /**
     * The resource is read with getColorStateList, so a plain color resource also works, as a
     * single-color list.
     */
    public static Drawable compatTintList(Resources res, Drawable drawable, int res_colorOrColorList) {
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(drawable, res.getColorStateList(res_colorOrColorList));
        return drawable;
    }

    public static Drawable compatTintColor(Resources res, int res_drawable, int res_color) {
        return compatTintColor(res.getDrawable(res_drawable), res.getColor(res_color));
    }

    public static Drawable compatTintColor(Resources res, Drawable drawable, int res_color){
        return compatTintColor(drawable, res.getColor(res_color));
    }

    public static Drawable compatTintColor(Drawable drawable, int color) {
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    public static void setChecked(ImageView iv, boolean checked){
        // With merge true, the given states are merged with the view's own drawable state instead
        // of replacing it.
        iv.setImageState(checked ? STATE_CHECKED : STATE_UNCHECKED, true);
        iv.invalidate();
    }
}
