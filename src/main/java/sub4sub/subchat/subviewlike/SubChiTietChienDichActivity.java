/*
 * Shows the detail screen for one campaign, whose id comes from the launching intent. It loads at
 * most the last 30 reward records for that campaign, then loads the campaign record itself, and
 * only then attaches the adapter to the list. The two database reads are chained, so the rewards
 * list is complete before the campaign read starts. The adapter is built between the two reads and
 * filled in the inner callback.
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
import sub4sub.subchat.model.SubReward;
import sub4sub.subchat.model.SubCampaign;
import sub4sub.subchat.model.User;
import sub4sub.subchat.util.DatabaseHelper;
import sub4sub.subchat.util.IntentExtras;

public class SubChiTietChienDichActivity extends AppCompatActivity {
    /**
     * Read once in onCreate and used as the child key for both the rewards query and the campaign
     * lookup.
     */
    String campaignId;
    RecyclerView recyclerView;
    CampaignDetailAdapter adapter;
    private ImageView backButton;

    @Override
    public boolean onSupportNavigateUp() {
        // Toolbar up navigation goes through the same back handling as the system back button.
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        campaignId = getIntent().getStringExtra(IntentExtras.CAMPAIGN_ID);

        setContentView(R.layout.activity_sub_campaign_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        backButton = findViewById(R.id.toolbar_back);
        setSupportActionBar(toolbar);
        // The custom back image in the toolbar bypasses back handling and closes the activity
        // directly.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        recyclerView = findViewById(R.id.campaign_detail_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Get rewards list then campaign info, render to ui
        DatabaseHelper.getSubRewardsRef()
                .child(campaignId)
                .limitToLast(30)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // Declared final so the nested campaign listener can capture it and hand
                        // it to the adapter later.
                        final ArrayList<SubReward> rewards = new ArrayList<>();
                        if (snapshot.exists()) {
                            for (DataSnapshot data : snapshot.getChildren()) {
                                SubReward obj = data.getValue(SubReward.class);
                                // Inserting each child at index 0 reverses the query order, so
                                // children a, b, c end up as c, b, a, putting the last returned
                                // reward first.
                                rewards.add(0, obj);
                            }
                        }

                        // Each row is bound by passing its User straight to the view holder's own
                        // bind method.
                        adapter = new CampaignDetailAdapter(
                                getApplicationContext(),
                                SubChiTietChienDichActivity.this,
                                new CampaignDetailAdapter.ItemBinder() {
                                    @Override
                                    public void bind(CampaignDetailAdapter.ItemViewHolder vh, User item) {
                                        vh.bind(item);
                                    }
                                }
                        );

                        DatabaseHelper.getSubCampaignsRef()
                                .child(campaignId)
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot snapshot) {
                                        SubCampaign campaign = snapshot.getValue(SubCampaign.class);
                                        // If the campaign record is absent, the method returns
                                        // before setAdapter, so the list stays empty.
                                        if (campaign == null) {
                                            return;
                                        } else {
                                            // Campaign and rewards are both set before the adapter
                                            // is attached, and refresh runs last.
                                            adapter.setCampaign(campaign);
                                            adapter.setRewards(rewards);
                                            recyclerView.setAdapter(adapter);
                                            adapter.refresh();
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError error) {

                                    }
                                });
                    }

                    // A failed rewards read does nothing, so the campaign read never starts and no
                    // adapter is attached.
                    @Override
                    public void onCancelled(DatabaseError error) {

                    }
                });
    }
}
