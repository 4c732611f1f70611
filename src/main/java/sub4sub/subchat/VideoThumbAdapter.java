/*
 * Feeds an AdapterView with YouTube thumbnail images, one for each stored string. getView reuses
 * cells through a ThumbViewHolder kept in the view's tag. It builds the thumbnail URL from the
 * entry without its first character and loads it with Picasso. A null or too-short entry cancels
 * any pending load and clears the image. setVideoIds swaps the list without notifying observers.
 */
package sub4sub.subchat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class VideoThumbAdapter extends BaseAdapter {
    private ArrayList<String> videoIds;
    private Context context;

    public VideoThumbAdapter(Context context, ArrayList<String> videoIds) {
        this.context = context;
        this.videoIds = videoIds;
    }

    @Override
    public int getCount() {
        if (videoIds == null) {
            return 0;
        }
        return videoIds.size();
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    /**
     * A null list, or a position at or past the end, returns null instead of throwing.
     */
    @Override
    public String getItem(int position) {
        if (videoIds == null) {
            return null;
        }

        if (position < videoIds.size()) {
            return videoIds.get(position);
        } else {
            return null;
        }
    }

    public void setVideoIds(ArrayList<String> newVideoIds) {
        videoIds = newVideoIds;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The holder is created only with a new cell; recycled cells already carry it in their
            // tag.
            convertView = LayoutInflater.from(context).inflate(R.layout.video_list_item, null);
            ImageView thumbnail = (ImageView) convertView.findViewById(R.id.video_item);
            ThumbViewHolder holder = new ThumbViewHolder(thumbnail);
            convertView.setTag(holder);
        }

        // Every cell that reaches this point was created with a ThumbViewHolder tag, so the cast
        // matches.
        ThumbViewHolder thumbViewHolder = (ThumbViewHolder) convertView.getTag();
        // A null entry, or one of length 0 or 1, starts no image load and clears the cell.
        if (videoIds.get(position) != null && videoIds.get(position).length() > 1) {
            // Skip the first character of the stored entry to get the video id.
            String thumbUrl = "https://img.youtube.com/vi/" + videoIds.get(position).substring(1) + "/0.jpg";

            Picasso.get().load(thumbUrl).into(thumbViewHolder.thumbnail);
        } else {
            // Cancelling first stops a slower earlier load from filling a recycled cell after it
            // has been cleared.
            Picasso.get().cancelRequest(thumbViewHolder.thumbnail);
            thumbViewHolder.thumbnail.setImageDrawable(null);
        }

        return convertView;
    }

    private class ThumbViewHolder {
        private final ImageView thumbnail;

        public ThumbViewHolder(ImageView thumb) {
            thumbnail = thumb;
        }
    }
}
