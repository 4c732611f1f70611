package sub4sub.subchat;

/**
 * CustomTextView's attributes (values/attrs.xml): indices 0 to 3 are the bottom, end, start and
 * top drawables.
 */
public final class StyleableAttrs {
    public static final int[] CustomTextView = R.styleable.CustomTextView;
}
