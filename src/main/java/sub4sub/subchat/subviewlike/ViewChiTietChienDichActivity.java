/*
 * Shows a campaign's recent viewer records in a list. On creation it reads the campaign id from
 * the launching intent, then makes two chained one-time database reads: first the newest 30 view
 * records under that id, then the campaign's video order. The adapter gets the campaign and the
 * viewer list together and is attached only inside the second callback, so the list stays blank
 * until both reads finish and the order exists.
 */
package sub4sub.subchat.subviewlike;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

import sub4sub.subchat.R;
import sub4sub.subchat.model.VideoOrder;
import sub4sub.subchat.model.User;
import sub4sub.subchat.model.ViewerReward;
import sub4sub.subchat.util.IntentExtras;
import sub4sub.subchat.util.DatabaseHelper;

public class ViewChiTietChienDichActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    ViewCampaignDetailAdapter adapter;
    /**
     * Key read from the intent extra and used as the child key for both the view-record lookup and
     * the video-order lookup.
     */
    String campaignId;
    private ImageView backButton;

    @Override
    public boolean onSupportNavigateUp() {
        // Toolbar up navigation acts like the system back action.
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        campaignId = getIntent().getStringExtra(IntentExtras.CAMPAIGN_ID);
        setContentView(R.layout.activity_view_campaign_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);

        backButton = (ImageView) findViewById(R.id.toolbar_back);
        setSupportActionBar(toolbar);
        // The custom back icon closes the activity directly.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.campaign_detail_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // limitToLast(30) keeps only the last 30 children in key order, so a campaign with 45
        // records delivers just the final 30.
        DatabaseHelper.getViewRecordsRef().child(campaignId).limitToLast(30).addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final ArrayList<ViewerReward> viewers = new ArrayList<>();
                // A missing node leaves the list empty rather than failing, and the order lookup
                // still runs.
                if (dataSnapshot.exists()) {
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        // Insert at the front so the list is shown in reverse order
                        viewers.add(0, snapshot.getValue(ViewerReward.class));
                    }
                }
                // The binder only forwards each user to the holder's own bindUser.
                adapter = new ViewCampaignDetailAdapter(getApplicationContext(), new ViewCampaignDetailAdapter.UserBinder() {
                    @Override
                    public void bindUser(ViewCampaignDetailAdapter.UserViewHolder myViewHolder, User viewer) {
                        myViewHolder.bindUser(viewer);
                    }
                });
                DatabaseHelper.getVideoOrdersRef()
                        .child(campaignId)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }

                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                VideoOrder campaign = dataSnapshot.getValue(VideoOrder.class);
                                // Without an order the adapter is never attached, so nothing is
                                // shown even if viewers were loaded.
                                if (campaign == null) {
                                    return;
                                }
                                adapter.setCampaign(campaign);
                                adapter.setViewers(viewers);
                                // Both setters run before attaching, so the first layout already
                                // sees the campaign and the viewers.
                                recyclerView.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                            }
                        });

            }
        });

    }
}
