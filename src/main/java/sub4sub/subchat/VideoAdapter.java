/*
 * Lists ChatMessage videos in a RecyclerView using MessageViewHolder rows. The VideoBindListener
 * fills each row's content, and the adapter then installs a per-row action listener. Tapping a row
 * opens that video's YouTube watch page, and the more button shows a popup menu whose items only
 * display a toast. setActivity must be called before any click is handled, because both actions
 * use the stored activity to start the intent or anchor the popup.
 */
package sub4sub.subchat;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import sub4sub.subchat.model.ChatMessage;

public class VideoAdapter extends RecyclerView.Adapter<MessageViewHolder> {
    /**
     * A null or empty constructor argument is replaced by a new empty list, so getItemCount never
     * sees null; a non-empty list is kept by reference.
     */
    private ArrayList<ChatMessage> videos;
    private FragmentActivity activity;
    private VideoBindListener listener;

    public VideoAdapter(ArrayList<ChatMessage> videos, VideoBindListener listener) {
        if (videos == null || videos.isEmpty()) {
            this.videos = new ArrayList<>();
        } else {
            this.videos = videos;
        }
        this.listener = listener;
    }

    private void visitVideo(String videoId) {
        Log.d("Alex", "visitVideo: " + videoId);
        String youtubeUrl = "https://www.youtube.com/watch?v=" + videoId;
        try {
            Intent appIntent = new Intent(Intent.ACTION_VIEW);
            appIntent.setPackage("com.google.android.youtube");
            appIntent.setData(Uri.parse(youtubeUrl));
            activity.startActivity(appIntent);
        } catch (ActivityNotFoundException e) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.setData(Uri.parse(youtubeUrl));
            activity.startActivity(webIntent);
        }
    }

    @Override
    public void onBindViewHolder(final MessageViewHolder holder, int position) {
        listener.onBind(holder, videos.get(position));

        // A new listener replaces the previous one on every bind. It looks up the video by the
        // position the click callback passes in, not by the position captured at bind time.
        holder.setListener(new MessageViewHolder.MessageActionListener() {
            @Override
            public void onItemClick(View view, int position) {
                visitVideo(videos.get(position).getVideoId());
            }

            @Override
            public void onMoreClick(View view, int position) {
                PopupMenu popup = new PopupMenu(activity, view);
                popup.getMenuInflater().inflate(R.menu.chat_menu, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        Toast.makeText(activity, activity.getString(R.string.cam_on_vi_bao_cao), Toast.LENGTH_SHORT).show();
                        // Returning false reports the menu click as not handled, after the toast
                        // has already been shown.
                        return false;
                    }
                });

                popup.show();
            }
        });
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.message_list_item, viewGroup, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onViewRecycled(MessageViewHolder holder) {
        // Adds nothing beyond the base class; no per-row resources are released here.
        super.onViewRecycled(holder);
    }

    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    public interface VideoBindListener {
        void onBind(MessageViewHolder holder, ChatMessage chatMessage);
    }
}
