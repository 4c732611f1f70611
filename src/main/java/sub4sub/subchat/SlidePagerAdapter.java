/*
 * Supplies a ViewPager with four fixed intro slides, each made of a drawable image and a matching
 * text string. instantiateItem inflates a page, loads the image by position with Picasso, chooses
 * the text by position, adds the page to the container and returns the view itself as the page
 * key. isViewFromObject can therefore compare by identity, and destroyItem removes that same view.
 */
package sub4sub.subchat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;

public class SlidePagerAdapter extends PagerAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * The order here sets the page order, and getCount follows the array length, so a new drawable
     * also needs its own case in the switch below.
     */
    private Integer[] slideImages = {R.drawable.slide1,R.drawable.slide2, R.drawable.slide3, R.drawable.slide4};

    public SlidePagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return slideImages.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.custom_layout, null);

        ImageView imgView = view.findViewById(R.id.imageView);
        TextView textView = view.findViewById(R.id.txt_welcome);

        Picasso.get().load(slideImages[position]).into(imgView);

        // Each case must match the image at the same index; the switch covers indexes 0 to 3, the
        // four entries of slideImages.
        switch (position) {
            case 0:
                textView.setText(R.string.slide1);
                break;
            case 1:
                textView.setText(R.string.slide2);
                break;
            case 2:
                textView.setText(R.string.slide3);
                break;
            case 3:
                textView.setText(R.string.slide4);
                break;
        }

        // Index 0 inserts the page at the front of the container; ViewPager lays out pages by
        // position, not by child order.
        container.addView(view, 0);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }
}
