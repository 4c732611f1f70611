/*
 * Holds the thumbnail, type label and progress label of one campaign row. Its bind methods are
 * called by the listener once a campaign has loaded. The 1-based type indexes the two string
 * tables.
 */
package sub4sub.subchat;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

/**
 * One row of the campaign list: the video's thumbnail, the campaign's type and its progress.
 * Types are 1 sub, 2 view, 3 like, as CampaignFragment passes them.
 */
public class CampaignViewHolder extends RecyclerView.ViewHolder {
    /**
     * Both tables are indexed by type - 1, so type 2 picks the view strings, and a type outside
     * 1..3 throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] TYPE_NAMES = {R.string.campaign_type_sub, R.string.campaign_type_view, R.string.campaign_type_like};
    private static final int[] PROGRESS_TEXTS = {R.string.campaign_progress_sub, R.string.campaign_progress_view, R.string.campaign_progress_like};
    private ImageView thumbView;
    private TextView progressText;
    private TextView typeText;

    public CampaignViewHolder(View itemView) {
        super(itemView);
        thumbView = itemView.findViewById(R.id.campaign_thumb);
        progressText = itemView.findViewById(R.id.campaign_progress_text);
        typeText = itemView.findViewById(R.id.campaign_type_text);
    }

    public void bindThumbnail(String url, int type, Context context) {
        Picasso.get().load(url).into(thumbView);
        typeText.setText(context.getString(TYPE_NAMES[type - 1]));
    }

    public void bindStats(int current, int order, int type) {
        // The progress string gets current and order as format arguments, for example 5 and 20 for
        // five of twenty done.
        progressText.setText(itemView.getContext().getString(PROGRESS_TEXTS[type - 1], current, order));
    }
}
