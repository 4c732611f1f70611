/*
 * Lists one campaign's viewers under a header row in a RecyclerView. The host hands in the
 * campaign with setCampaign and the viewer list with setViewers. getItemCount and getItemViewType
 * then make row 0 the header and every later row a viewer. onBindViewHolder fills the header from
 * the campaign. For a viewer row it shows a relative time, wires a click that opens the viewer's
 * channel, and either passes a cached profile to the UserBinder or starts a one-shot profile read
 * whose result is bound and cached in users. Neither setter notifies the adapter, so the host must
 * request a refresh after calling them.
 */
package sub4sub.subchat.subviewlike;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import sub4sub.subchat.R;
import sub4sub.subchat.model.ViewerReward;
import sub4sub.subchat.model.User;
import sub4sub.subchat.model.VideoOrder;
import sub4sub.subchat.util.ImageLoadCallback;
import sub4sub.subchat.util.DatabaseHelper;
import sub4sub.subchat.util.ServerClock;

/**
 * Adapter for one campaign. Position 0 is a header built from the campaign, and position n (n ≥ 1)
 * shows viewers[n-1] with users[n-1] as its profile. setViewers rebuilds users so both lists have
 * the same length.
 */
public class ViewCampaignDetailAdapter extends RecyclerView.Adapter<ViewCampaignDetailAdapter.UserViewHolder> {


    /**
     * Receives the clicked row's adapter position, which for a viewer row is one more than its
     * index in viewers.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Fills a viewer row from a profile. It is called both for profiles already held in users and
     * for ones that arrive from the database.
     */
    public interface UserBinder {
        void bindUser(UserViewHolder holder, User user);
    }

    /**
     * Used for inflating rows, reading string resources and starting the channel intent.
     */
    private Context context;
    /**
     * Null until setCampaign is called; the header row still counts but binds nothing while it is
     * null.
     */
    private VideoOrder campaign;
    /**
     * Null until setViewers is called, and then only the header row exists.
     */
    private ArrayList<ViewerReward> viewers;
    /**
     * Parallel to viewers, index for index. Entries start as placeholders and are replaced one by
     * one as profiles arrive.
     */
    private ArrayList<User> users;
    private SimpleDateFormat dateFormat;
    /**
     * Receives every profile that a row shows, whether it was cached or freshly read.
     */
    private UserBinder binder;

    /**
     * Holds one viewer row's views; HeaderViewHolder extends it, so the adapter can stay typed to
     * this one holder class.
     */
    public class UserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameView;
        private TextView timeView;
        private ImageView avatarView;
        /**
         * Set only for rows that start a profile fetch in onBindViewHolder and read back in onViewRecycled(). A
         * holder keeps only the latest pair.
         */
        public DatabaseReference valueQuery;
        /**
         * Kept alongside valueQuery because removeEventListener must be given the same listener
         * instance that was added.
         */
        public ValueEventListener valueListener;
        private OnItemClickListener clickListener;

        public UserViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.txtUserName);
            timeView = (TextView) view.findViewById(R.id.txtUserTimeStamp);
            avatarView = (ImageView) view.findViewById(R.id.author_icon);
            // The whole row is the click target, and the listener set on each bind decides what a
            // click does.
            view.setOnClickListener(this);
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.clickListener = listener;
        }

        /**
         * Sets the name, then loads the photo through Picasso, cropped to a circle by
         * ImageLoadCallback.
         */
        public void bindUser(User user) {
            nameView.setText(user.getName());
            RequestCreator creator = Picasso.get().load(user.getPhoto());
            creator.transform(new ImageLoadCallback());
            creator.into(avatarView);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // The position is read at click time, so it reflects any moves made since the row
                // was last bound.
                clickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    /**
     * Inherits the click handling, but onBindViewHolder never sets a listener on the header, so a
     * header click does nothing.
     */
    public class HeaderViewHolder extends UserViewHolder {
        private ImageView thumbView;
        private TextView titleView;
        private TextView peopleViewedView;
        private TextView createTimeView;
        private TextView finishTimeView;
        private TextView statusView;
        private ProgressBar progressBar;
        private ImageView statusIcon;
        private TextView finishedTimeLabelView;

        public HeaderViewHolder(View view) {
            super(view);
            this.titleView = (TextView) view.findViewById(R.id.txtVideoTitle);
            this.thumbView = (ImageView) view.findViewById(R.id.imgVideoThumb);
            this.createTimeView = (TextView) view.findViewById(R.id.create_timestamp);
            this.finishedTimeLabelView = (TextView) view.findViewById(R.id.finished_time_textView);
            this.finishTimeView = (TextView) view.findViewById(R.id.finish_timestamp);
            this.peopleViewedView = (TextView) view.findViewById(R.id.txt_people_viewed_title);
            this.statusView = (TextView) view.findViewById(R.id.txtStatusProgress);
            this.progressBar = (ProgressBar) view.findViewById(R.id.campaign_progress);
            this.statusIcon = (ImageView) view.findViewById(R.id.imageViewStatus);
        }
    }


    public ViewCampaignDetailAdapter(Context context, UserBinder binder) {
        this.context = context;
        // The pattern comes from a string resource, so it follows the app's resource
        // configuration.
        this.dateFormat = new SimpleDateFormat(this.context.getResources().getString(R.string.simple_date_format));
        this.binder = binder;
    }

    /**
     * Tries the YouTube app first. If no activity handles the package-bound intent, the same https
     * link is opened through any handler. A null or empty id does nothing, and an
     * AndroidRuntimeException from the first attempt is only printed.
     */
    private void openYoutubeChannel(String channelId){
        // Returns before a link is built from a missing channel id.
        if (channelId == null || channelId.equals(""))return;
        String url = "https://www.youtube.com/channel/" + channelId;
        try {
            Intent appIntent = new Intent(Intent.ACTION_VIEW);
            // Binding the intent to the package makes startActivity throw
            // ActivityNotFoundException when that app is absent, which sends control to the plain
            // link below.
            appIntent.setPackage("com.google.android.youtube");
            appIntent.setData(Uri.parse(url));
            context.startActivity(appIntent);
        } catch (ActivityNotFoundException ex) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.setData(Uri.parse(url));
            context.startActivity(webIntent);
        } catch (AndroidRuntimeException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onBindViewHolder(final UserViewHolder holder, final int position) {
        // Position 0 is the campaign header, the rest are viewers
        if (position == 0) {
            // This cast holds because getItemViewType returns 0 only for position 0, and
            // onCreateViewHolder builds a HeaderViewHolder for type 0.
            HeaderViewHolder header = (HeaderViewHolder) holder;
            // With no campaign, the header keeps whatever its views showed last.
            if (campaign == null) return;
            // The getters' values are cast to Long and unboxed when they build a Date, so both
            // fields must hold numbers when the header binds.
            final Long creTime = (Long) campaign.getCreTime();
            final Long finTime = (Long) campaign.getFinTime();
            String thumbLink = "https://img.youtube.com/vi/" + campaign.getVideoId() + "/0.jpg";
            Picasso.get().load(thumbLink).into(header.thumbView);
            // The title is hidden on every bind of this header.
            header.titleView.setVisibility(View.GONE);
            header.createTimeView.setText(dateFormat.format(new Date(creTime)));
            // A finish time of -1 marks a campaign still running, so the finish timestamp is left
            // blank.
            if (finTime == -1) {
                // Only the label changes here; the finished branch never sets the label and leaves
                // whatever text it holds.
                header.finishedTimeLabelView.setText(context.getString(R.string.in_progress));
                header.finishTimeView.setText("");
            } else {
                header.finishTimeView.setText(dateFormat.format(new Date(finTime)));
            }

            // The singular string covers 0 and 1 views; the plural string covers more.
            if (campaign.getCurView() <= 1) {
                // String.format fills the current count and then the ordered count, so both
                // strings need two placeholders in that order.
                header.statusView.setText(String.format(context.getString(R.string.progress_view),
                        campaign.getCurView(),
                        campaign.getOrder()));
            } else {
                header.statusView.setText(String.format(context.getString(R.string.progress_views),
                        campaign.getCurView(),
                        campaign.getOrder()));
            }

            // With no viewer list, a campaign created less than 24 hours (86,400,000 ms) ago by
            // the server clock gets the normal heading; an older one gets the explanation text.
            if (viewers == null) {
                Long time = (Long) campaign.getCreTime();
                Long now = ServerClock.getInstance().getServerTime().getTime();
                // 24 * 3600 * 1000 is int arithmetic giving 86,400,000, well inside the int range,
                // and it is widened for the long subtraction.
                if (time > now - 24 * 3600 * 1000) {
                    header.peopleViewedView.setText(context.getString(R.string.nguoi_da_xem));
                } else {
                    header.peopleViewedView.setText(context.getString(R.string.no_people_view_explain));
                }
            } else {
                // The limitation text shows only when there are exactly 30 viewers.
                if (viewers.size() == 30) {
                    header.peopleViewedView.setText(context.getString(R.string.people_viewed_limitation));
                } else {
                    header.peopleViewedView.setText(context.getString(R.string.nguoi_da_xem));
                }
            }


            // Integer percent, truncated: 7 of 30 views gives 700 / 30 = 23. ProgressBar clamps
            // values above its max.
            int progress = campaign.getCurView() * 100 / campaign.getOrder();
            header.progressBar.setProgress(progress);
            // The icon depends only on the counts, not on finTime.
            if (campaign.getCurView() >= campaign.getOrder()) {
                header.statusIcon.setImageResource(R.drawable.ic_done);
            } else {
                header.statusIcon.setImageResource(R.drawable.ic_in_progress);
            }
        } else {
            // Viewer rows are offset by one because of the header.
            final ViewerReward reward = viewers.get(position - 1);
            final Long time = (Long) reward.getTime();
            Long now = ServerClock.getInstance().getServerTime().getTime();
            // Whole seconds by the server clock. For example, 150 s shows 2 minutes, 7,300 s shows
            // 2 hours, and 86,400 s or more shows the absolute date. A reward time ahead of the
            // clock gives a negative value, which lands in the seconds branch.
            Long timeDiff = (now - time) / 1000;
            if (timeDiff < 60) {
                holder.timeView.setText(String.format(context.getString(R.string.seconds_ago), timeDiff));
            } else if (timeDiff < 3600) {
                holder.timeView.setText(String.format(context.getString(R.string.minutes_ago), timeDiff / 60));
            } else if (timeDiff < 3600 * 24) {
                holder.timeView.setText(String.format(context.getString(R.string.hours_ago), timeDiff / 3600));
            } else {
                holder.timeView.setText(dateFormat.format(new Date(time)));
            }
            // Each bind replaces the holder's listener. The position it receives comes from getAdapterPosition() at
            // click time, hence the -1 to index viewers.
            holder.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Log.d("Dev", "item click");
                    // Looks the viewer up again at click time instead of using the reward captured
                    // at bind time, so the click follows the row's current position.
                    openYoutubeChannel(viewers.get(position - 1).getReferredBy());
                }
            });
            // A rebind drops the profile read that the row shown before may still be waiting for
            if (holder.valueQuery != null) {
                holder.valueQuery.removeEventListener(holder.valueListener);
            }
            // A "no" user is a placeholder until the viewer's profile has been loaded
            if (position > 0 && position <= users.size() && users.get(position - 1).getName().equals("no")) {
                ValueEventListener valueListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Nothing is bound or stored unless dataSnapshot.exists() is true. The holder
                        // and position used are the ones captured at bind time.
                        if (dataSnapshot.exists()) {
                            // getValue maps the profile node onto User field by field.
                            User user = dataSnapshot.getValue(User.class);
                            ViewCampaignDetailAdapter.this.binder.bindUser(holder, user);
                            // With the profile cached here, later binds of this row take the else
                            // branch and skip the read.
                            ViewCampaignDetailAdapter.this.users.set(position - 1, user);
                            Log.d("Dev", "position: " + position + " / " + dataSnapshot.getRef());
                        }
                    }

                    // Errors are ignored, so the placeholder stays and the next bind of this row
                    // queries again.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                };
                // The path is users/viewerId/profile, the same node whose name DISPLAY_NAME points
                // to.
                DatabaseReference query = DatabaseHelper.getUsersReference().child(reward.getViewerId()).child(DatabaseHelper.PROFILE_CHILD);
                // A single-value read fires once and then detaches, so removing the listener later
                // matters only while the read is still pending.
                query.addListenerForSingleValueEvent(valueListener);
                // Kept on the holder so a rebind or onViewRecycled() can pass this same listener back to this same query.
                holder.valueQuery = query;
                holder.valueListener = valueListener;
            } else {
                binder.bindUser(holder, users.get(position - 1));
            }
        }
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Type 0 is the header, matching getItemViewType.
        if (viewType == 0) {
            View headerView = inflater.inflate(R.layout.view_campaign_detail_header, parent, false);
            return new HeaderViewHolder(headerView);
        } else {
            View viewersView = inflater.inflate(R.layout.campaign_detail_user_item, parent, false);
            return new UserViewHolder(viewersView);
        }
    }

    /**
     * Holders that never started a fetch have no valueQuery and are skipped. The fields are not
     * cleared here.
     */
    @Override
    public void onViewRecycled(UserViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder.valueQuery != null) {
            // Stops a pending read from binding a profile into a holder that is now reused for
            // another row.
            holder.valueQuery.removeEventListener(holder.valueListener);
        }
    }

    public void setCampaign(VideoOrder campaign) {
        // Does not notify the adapter; the header changes on its next bind.
        this.campaign = campaign;
    }

    /**
     * Each call discards earlier profiles and starts every row from a "no" placeholder, one per
     * viewer. viewers must not be null here.
     */
    public void setViewers(ArrayList<ViewerReward> viewers) {
        // The list is stored as given, not copied. Items the caller adds later appear as rows, but
        // users is not rebuilt for them.
        this.viewers = viewers;
        users = new ArrayList<>();
        for (ViewerReward r : viewers) {
            users.add(new User("no", "no"));
        }
    }

    @Override
    public int getItemCount() {
        // The header always counts, so the minimum is 1.
        if (viewers == null) {
            return 1;
        } else {
            return viewers.size() + 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Any position other than 0 is a viewer row, type 1.
        if (position == 0) return 0;
        else return 1;
    }
}
