package sub4sub.subchat.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import sub4sub.subchat.StyleableAttrs;

/**
 * Reads four drawables at indices 0–3 of StyleableAttrs.CustomTextView and applies them as
 * relative compound drawables.
 */
public class CustomTextView extends AppCompatTextView {
    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDrawables(context, attrs);
    }

    void applyDrawables(Context ctx, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = ctx.obtainStyledAttributes(attrs, StyleableAttrs.CustomTextView);
            Drawable start, top, bottom, end;
            // From Lollipop on, the TypedArray resolves drawables directly. Older releases read
            // resource ids, where -1 means unset, and load them through AppCompatResources.getDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                start = a.getDrawable(2);
                top = a.getDrawable(1);
                bottom = a.getDrawable(0);
                end = a.getDrawable(3);
            } else {
                int startIcon = a.getResourceId(2, -1);
                int topIcon = a.getResourceId(1, -1);
                int bottomIcon = a.getResourceId(0, -1);
                int endIcon = a.getResourceId(3, -1);
                start = startIcon != -1 ? androidx.appcompat.content.res.AppCompatResources.getDrawable(ctx, startIcon) : null;
                top = topIcon != -1 ? androidx.appcompat.content.res.AppCompatResources.getDrawable(ctx, topIcon) : null;
                bottom = bottomIcon != -1 ? androidx.appcompat.content.res.AppCompatResources.getDrawable(ctx, bottomIcon) : null;
                end = endIcon != -1 ? androidx.appcompat.content.res.AppCompatResources.getDrawable(ctx, endIcon) : null;
            }
            setCompoundDrawablesRelativeWithIntrinsicBounds(start, end, top, bottom);
            // Recycled after the last read; the TypedArray must not be used after this.
            a.recycle();
        }
    }
}
