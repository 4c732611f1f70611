/*
 * Holds the views of one chat-message row and fills them from a ChatMessage. bind builds a
 * thumbnail address and a watch link from the video ID, loads the thumbnail with Picasso, and sets
 * the link, the message text and the sender name. Taps on the row or on its more icon are passed
 * on, with the adapter position, to the MessageActionListener given through setListener.
 */
package sub4sub.subchat;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import sub4sub.subchat.model.ChatMessage;

public class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final View rootView;
    private ImageView thumbView;
    private TextView nameView;
    private TextView messageView;
    private TextView linkView;
    private ImageView moreButton;
    private MessageActionListener listener;

    public MessageViewHolder(final View itemView) {
        super(itemView);
        this.rootView = itemView;
        thumbView = (ImageView) itemView.findViewById(R.id.message_item_video_thumb);
        nameView = (TextView) itemView.findViewById(R.id.message_item_name);
        messageView = (TextView) itemView.findViewById(R.id.txt_item_message);
        linkView = (TextView) itemView.findViewById(R.id.message_item_link);
        moreButton = (ImageView) itemView.findViewById(R.id.campaign_more_ic);
        itemView.setOnClickListener(this);
        moreButton.setOnClickListener(this);
    }

    public void bind(ChatMessage videoItem) {
        // Both addresses are built by adding the video ID to a fixed prefix, so one ID yields both
        // the image and the link.
        String thumbUrl = "https://img.youtube.com/vi/" + videoItem.getVideoId() + "/0.jpg";
        String link = "https://www.youtube.com/watch?v=" + videoItem.getVideoId();

        // Turns on Picasso's debug indicators for the shared instance on every bind, so loaded
        // images carry a coloured marker showing where they came from.
        Picasso.get().setIndicatorsEnabled(true);
        Picasso.get()
                .load(thumbUrl)
                .into(thumbView);

        linkView.setText(link);
        messageView.setText(videoItem.getMess());
        nameView.setText(videoItem.getuName());
    }

    public void setListener(MessageActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.campaign_more_ic) {
            // listener is not null-checked, so setListener must be called before the first tap.
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) if the item is no longer in
            // the adapter.
            listener.onMoreClick(v, getAdapterPosition());
        } else {
            listener.onItemClick(v, getAdapterPosition());
        }
    }

    public interface MessageActionListener {
        void onItemClick(View view, int pos);

        void onMoreClick(View view, int pos);
    }
}
