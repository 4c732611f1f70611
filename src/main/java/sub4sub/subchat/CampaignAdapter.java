/*
 * Shows the user's own campaigns, one row per (key, index) pair, using only the index half of each
 * pair. Binding a row starts a one-time Firebase read under the branch picked by the index's type.
 * The read hands exactly one deserialized model to the listener, which fills the holder, so the
 * adapter never writes into the row views itself. A click builds an Intent from the context given
 * to setContext and passes the campaign key to the detail screen for that type.
 */
package sub4sub.subchat;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.List;

import sub4sub.subchat.model.Campaign;
import sub4sub.subchat.model.CampaignIndex;
import sub4sub.subchat.model.SubCampaign;
import sub4sub.subchat.model.VideoOrder;
import sub4sub.subchat.subviewlike.SubChiTietChienDichActivity;
import sub4sub.subchat.subviewlike.ViewChiTietChienDichActivity;
import sub4sub.subchat.util.DatabaseHelper;
import sub4sub.subchat.util.IntentExtras;

/**
 * The user's own campaigns. Each row reads its campaign by the index entry's key and hands the
 * one model of the entry's type to the listener; a click opens the campaign's detail screen.
 */
public class CampaignAdapter extends RecyclerView.Adapter<CampaignViewHolder> {
    /**
     * Held by reference, not copied, so a caller that changes this list must notify the adapter
     * itself.
     */
    private List<Pair<String, CampaignIndex>> campaigns;
    private OnCampaignClickListener listener;
    /**
     * Stays null until setContext is called, and onClick builds its Intent from it, so it must be
     * set before any row can be clicked.
     */
    private Context context;

    public CampaignAdapter(List<Pair<String, CampaignIndex>> campaigns, OnCampaignClickListener listener) {
        this.campaigns = campaigns;
        this.listener = listener;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public CampaignViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.campaign_list_item, parent, false);
        return new CampaignViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CampaignViewHolder holder, int position) {
        final CampaignIndex index = campaigns.get(position).second;
        DatabaseReference ref;
        // Types are compared as ints; any type other than the sub or view type reads from the like
        // branch.
        if (index.getType() == DatabaseHelper.subCampaignType) {
            ref = DatabaseHelper.getSubCampaignsRef();
        } else if (index.getType() == DatabaseHelper.viewCampaignType) {
            ref = DatabaseHelper.getVideoOrdersRef();
        } else {
            ref = DatabaseHelper.getLikeCampaignsRef();
        }
        // The read is asynchronous, so the listener runs after onBindViewHolder has returned, and
        // it never runs if the read is cancelled.
        ref.child(index.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing campaign leaves the row as the inflated layout or an earlier bind left
                // it.
                if (!dataSnapshot.exists()) {
                    return;
                }
                // The same type test picks the model class, so exactly one of the three model
                // arguments is non-null.
                if (index.getType() == DatabaseHelper.subCampaignType) {
                    listener.onCampaignBind(holder, dataSnapshot.getValue(SubCampaign.class), null, null);
                } else if (index.getType() == DatabaseHelper.viewCampaignType) {
                    listener.onCampaignBind(holder, null, dataSnapshot.getValue(VideoOrder.class), null);
                } else {
                    listener.onCampaignBind(holder, null, null, dataSnapshot.getValue(Campaign.class));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // there is no detail screen for a like campaign
                Class<?> detail = null;
                if (index.getType() == DatabaseHelper.subCampaignType) {
                    detail = SubChiTietChienDichActivity.class;
                } else if (index.getType() == DatabaseHelper.viewCampaignType) {
                    detail = ViewChiTietChienDichActivity.class;
                }
                // A like campaign leaves detail null, so clicking its row does nothing.
                if (detail != null) {
                    Intent intent = new Intent(context, detail);
                    intent.putExtra(IntentExtras.CAMPAIGN_ID, index.getKey());
                    context.startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return campaigns.size();
    }

    /**
     * The host implements this to fill a holder once its campaign has loaded; it must check which
     * of the three models is non-null.
     */
    public interface OnCampaignClickListener {
        void onCampaignBind(CampaignViewHolder holder, SubCampaign subCampaign, VideoOrder videoOrder, Campaign campaign);
    }
}
