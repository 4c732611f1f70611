/*
 * Shows one sub campaign: position 0 is a header drawn from the campaign, and each later row is
 * one reward. A reward row shows its age measured on the server clock. It then reads the
 * subscriber's profile once and hands it to the binder, so the row fills in later. setCampaign and
 * setRewards only store their values, and nothing is redrawn until refresh is called.
 */
package sub4sub.subchat.subviewlike;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import sub4sub.subchat.R;
import sub4sub.subchat.model.SubCampaign;
import sub4sub.subchat.model.SubReward;
import sub4sub.subchat.model.User;
import sub4sub.subchat.util.DatabaseHelper;
import sub4sub.subchat.util.ImageLoadCallback;
import sub4sub.subchat.util.ServerClock;

/**
 * Adapter for one sub campaign, as ViewCampaignDetailAdapter is for a view campaign: position 0 is a
 * header built from the campaign, position n shows rewards[n-1] with the subscriber's profile.
 */
public class CampaignDetailAdapter extends RecyclerView.Adapter<CampaignDetailAdapter.ItemViewHolder> {

    /**
     * Lets the caller decide how a row is filled once its profile arrives; ItemViewHolder.bind is
     * one way to fill it.
     */
    public interface ItemBinder {
        void bind(ItemViewHolder holder, User user);
    }

    private Context context;
    private Activity activity;
    private ItemBinder binder;
    private SubCampaign campaign;
    /**
     * Starts empty, so before setRewards the list shows the header only.
     */
    private ArrayList<SubReward> rewards = new ArrayList<>();
    /**
     * The pattern comes from a string resource, so the date layout follows the app's locale
     * resources.
     */
    private SimpleDateFormat dateFormat;

    public CampaignDetailAdapter(Context context, Activity activity, ItemBinder binder) {
        this.context = context;
        this.activity = activity;
        this.binder = binder;
        this.dateFormat = new SimpleDateFormat(context.getString(R.string.simple_date_format));
    }

    /**
     * One holder class serves both the header and the reward layouts; the header is filled from
     * itemView by bindHeader.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView timeView;
        private ImageView avatarView;

        ItemViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.txtUserName);
            timeView = view.findViewById(R.id.txtUserTimeStamp);
            avatarView = view.findViewById(R.id.author_icon);
        }

        public void bind(User user) {
            nameView.setText(user.getName());
            Picasso.get().load(user.getPhoto()).transform(new ImageLoadCallback()).into(avatarView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 is the header at position 0, and type 1 is every reward row.
        return position == 0 ? 0 : 1;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == 0) {
            return new ItemViewHolder(inflater.inflate(R.layout.view_campaign_detail_header, parent, false));
        }
        return new ItemViewHolder(inflater.inflate(R.layout.campaign_detail_user_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        if (position == 0) {
            bindHeader(holder.itemView);
            return;
        }
        // Position 1 shows rewards[0], because the header takes position 0.
        final SubReward reward = rewards.get(position - 1);
        long time = (Long) reward.getTime();
        // The age is measured against server time, not the device clock. For example, 150 s shows
        // 2 minutes ago, 7200 s shows 2 hours ago, and 86400 s or more shows the absolute date.
        long seconds = (ServerClock.getInstance().getServerTime().getTime() - time) / 1000;
        if (seconds < 60) {
            holder.timeView.setText(String.format(context.getString(R.string.seconds_ago), seconds));
        } else if (seconds < 3600) {
            holder.timeView.setText(String.format(context.getString(R.string.minutes_ago), seconds / 60));
        } else if (seconds < 3600 * 24) {
            holder.timeView.setText(String.format(context.getString(R.string.hours_ago), seconds / 3600));
        } else {
            holder.timeView.setText(dateFormat.format(new Date(time)));
        }
        // Reads users/<subId>/<PROFILE_CHILD> once per bind; a missing profile leaves the name and
        // avatar untouched.
        DatabaseHelper.getUsersReference().child(reward.getSubId()).child(DatabaseHelper.PROFILE_CHILD)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            binder.bind(holder, dataSnapshot.getValue(User.class));
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
        // A click opens the channel in getReferredBy, not the subscriber's id.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChannel(reward.getReferredBy());
            }
        });
    }

    /**
     * Fills the header from the campaign. The bar gets curSub*100/order in integer maths, so 7 of
     * 20 gives 35. The icon switches to done once curSub reaches order.
     */
    private void bindHeader(View header) {
        // Before setCampaign the header stays as inflated.
        if (campaign == null) {
            return;
        }
        Picasso.get().load("https://img.youtube.com/vi/" + campaign.getVideoId() + "/0.jpg").into((ImageView) header.findViewById(R.id.imgVideoThumb));
        // The title view is hidden because the campaign model's title is not shown here.
        header.findViewById(R.id.txtVideoTitle).setVisibility(View.GONE);
        ((TextView) header.findViewById(R.id.create_timestamp)).setText(dateFormat.format(new Date((Long) campaign.creTime)));
        // A finTime of -1 marks a running campaign, so the finish label shows the in-progress text
        // and the timestamp is left empty.
        if ((Long) campaign.finTime == -1) {
            ((TextView) header.findViewById(R.id.finished_time_textView)).setText(context.getString(R.string.in_progress));
            ((TextView) header.findViewById(R.id.finish_timestamp)).setText("");
        } else {
            ((TextView) header.findViewById(R.id.finish_timestamp)).setText(dateFormat.format(new Date((Long) campaign.finTime)));
        }
        ((TextView) header.findViewById(R.id.txtStatusProgress)).setText(String.format(context.getString(R.string.progress_subs), campaign.getCurSub(), campaign.getOrder()));
        ((TextView) header.findViewById(R.id.txt_people_viewed_title)).setText(context.getString(R.string.nguoi_da_dang_ky));
        ((ProgressBar) header.findViewById(R.id.campaign_progress)).setProgress(campaign.getCurSub() * 100 / campaign.getOrder());
        ((ImageView) header.findViewById(R.id.imageViewStatus)).setImageResource(
                campaign.getCurSub() >= campaign.getOrder() ? R.drawable.ic_done : R.drawable.ic_in_progress);
    }

    /**
     * An empty or null id opens nothing.
     */
    private void openChannel(String channelId) {
        if (channelId == null || channelId.equals("")) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/" + channelId));
        try {
            // The copy is bound to the YouTube app, which leaves the original intent without a
            // package. If the app is missing, that original falls back to any handler of the
            // channel URL.
            activity.startActivity(new Intent(intent).setPackage("com.google.android.youtube"));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(intent);
        }
    }

    public void setCampaign(SubCampaign campaign) {
        this.campaign = campaign;
    }

    public void setRewards(ArrayList<SubReward> rewards) {
        this.rewards = rewards;
    }

    /**
     * Redraws every row, including the header, after setCampaign or setRewards.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // One extra item for the header.
        return rewards.size() + 1;
    }
}
