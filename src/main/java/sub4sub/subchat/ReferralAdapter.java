/*
 * Shows referral rows, each built from a pair of user key and coin count, in a RecyclerView. Call
 * setEntries before rows can appear, since getItemCount returns 0 while the list is null. For each
 * bound row, onBindViewHolder attaches a live Firebase listener to that user's profile node and
 * stores the reference and listener in the holder so that onViewRecycled can detach them. The coin
 * text is filled at once. Name and avatar are filled later, when the profile arrives and the
 * decoded User is passed with the holder to the ReferralBindListener.
 */
package sub4sub.subchat;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

import sub4sub.subchat.model.User;
import sub4sub.subchat.util.DatabaseHelper;
import sub4sub.subchat.util.ImageLoadCallback;

public class ReferralAdapter extends RecyclerView.Adapter<ReferralAdapter.ReferralViewHolder> {
    private Context context;
    private ReferralBindListener listener;
    /**
     * Pair.first is the user key looked up under the users reference; Pair.second is the coin
     * count shown in the row.
     */
    private ArrayList<Pair<String, Integer>> coinEntries;

    public ReferralAdapter(Context context, ReferralBindListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(final ReferralViewHolder holder, int position) {
        // Because the listener is attached with addValueEventListener, it runs with the current
        // profile and again on every later change until it is removed. A snapshot that does not
        // exist leaves the name and avatar as they were.
        ValueEventListener valueEvent = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    User user = dataSnapshot.getValue(User.class);
                    listener.onBind(holder, user);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        DatabaseReference refUser = DatabaseHelper.getUsersReference().child(coinEntries.get(position).first).child(DatabaseHelper.PROFILE_CHILD);
        refUser.addValueEventListener(valueEvent);

        // Kept on the holder so onViewRecycled removes this exact listener; otherwise a reused row
        // could keep getting updates for a user it no longer shows.
        holder.query = refUser;
        holder.valueListener = valueEvent;

        // The coin string resource is used as a format pattern with the pair's Integer as its only
        // argument.
        holder.coinText.setText(String.format(context.getString(R.string.coin), coinEntries.get(position).second));
    }

    @Override
    public ReferralViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.invite_referral_item,viewGroup, false);
        return new ReferralViewHolder(view);
    }

    @Override
    public void onViewRecycled(ReferralViewHolder holder) {
        super.onViewRecycled(holder);
        holder.query.removeEventListener(holder.valueListener);
    }

    /**
     * Keeps the given list itself, not a copy, and sends no change notification.
     */
    public void setEntries(ArrayList<Pair<String, Integer>> coinEntries) {
        this.coinEntries = coinEntries;
    }

    @Override
    public int getItemCount() {
        if (coinEntries == null) {
            return 0;
        } else {
            return coinEntries.size();
        }
    }

    /**
     * Called from the Firebase callback each time the profile changes, with the holder that
     * requested it.
     */
    public interface ReferralBindListener {
        void onBind(ReferralViewHolder holder, User user);
    }

    public class ReferralViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatar;
        private TextView userName;
        private TextView coinText;

        /**
         * Set in onBindViewHolder together with query and removed from it in onViewRecycled.
         */
        public ValueEventListener valueListener;

        public DatabaseReference query;

        public ReferralViewHolder(View itemView) {
            super(itemView);
            userName = itemView.findViewById(R.id.txtUserName);
            avatar = itemView.findViewById(R.id.author_icon);

            coinText = itemView.findViewById(R.id.txt_referral_item_coin);
        }

        /**
         * Sets the user's name and has Picasso load the photo URL into the avatar, passing the
         * image through the ImageLoadCallback transform.
         */
        public void bind(User user) {
            userName.setText(user.getName());
            RequestCreator creator = Picasso.get().load(user.getPhoto());
            creator.transform(new ImageLoadCallback());
            creator.into(avatar);
        }
    }
}
