/*
 * A text view that takes its start, top, end and bottom icons from custom XML attributes. The
 * two-argument constructor hands the inflated attribute set to applyDrawables. That method
 * resolves each drawable in the way that suits the running API level, sets all four at once and
 * then releases the TypedArray.
 */
package sub4sub.subchat.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;

import sub4sub.subchat.R;

/**
 * Reads the four drawables of R.styleable.CustomTextView and applies them as
 * relative compound drawables.
 */
public class CustomTextView extends AppCompatTextView {
    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This runs after super, so it replaces any compound drawables set while super handled the
        // standard attributes. An unset custom attribute clears that side.
        applyDrawables(context, attrs);
    }

    void applyDrawables(Context ctx, AttributeSet attrs) {
        // With no attributes, as when the view is built in code, nothing is read or set.
        if (attrs != null) {
            TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
            Drawable start, top, bottom, end;
            // From Lollipop on, the TypedArray resolves drawables directly. Older releases read
            // resource ids, where -1 means unset, and load them through AppCompatResources.getDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                start = a.getDrawable(R.styleable.CustomTextView_ctvDrawableStart);
                end = a.getDrawable(R.styleable.CustomTextView_ctvDrawableEnd);
                bottom = a.getDrawable(R.styleable.CustomTextView_ctvDrawableBottom);
                top = a.getDrawable(R.styleable.CustomTextView_ctvDrawableTop);
            } else {
                int startIcon = a.getResourceId(R.styleable.CustomTextView_ctvDrawableStart, -1);
                int endIcon = a.getResourceId(R.styleable.CustomTextView_ctvDrawableEnd, -1);
                int bottomIcon = a.getResourceId(R.styleable.CustomTextView_ctvDrawableBottom, -1);
                int topIcon = a.getResourceId(R.styleable.CustomTextView_ctvDrawableTop, -1);
                start = startIcon != -1 ? AppCompatResources.getDrawable(ctx, startIcon) : null;
                end = endIcon != -1 ? AppCompatResources.getDrawable(ctx, endIcon) : null;
                bottom = bottomIcon != -1 ? AppCompatResources.getDrawable(ctx, bottomIcon) : null;
                top = topIcon != -1 ? AppCompatResources.getDrawable(ctx, topIcon) : null;
            }
            // The arguments go in start, top, end, bottom order, which is not the order of the
            // declaration above. A null leaves that side empty.
            setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
            // The TypedArray goes back to the pool only after every read, and it must not be used
            // after this call.
            a.recycle();
        }
    }
}
