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
import sub4sub.subchat.model.Campaign;
import sub4sub.subchat.model.DetailItem;
import sub4sub.subchat.model.ViewRecord;
import sub4sub.subchat.util.Constants;
import sub4sub.subchat.util.FirebaseHelper;

/**
 * Lists the viewer records of one campaign, passed in through the intent extra.
 */
public class ViewChiTietChienDichActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    CampaignDetailAdapter adapter;
    String campaignId;
    private ImageView backButton;

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The same id keys both the record lookup and the campaign lookup below.
        campaignId = getIntent().getStringExtra(Constants.EXTRA_CAMPAIGN_ID);
        setContentView(R.layout.activity_view_campaign_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);

        backButton = (ImageView) findViewById(R.id.toolbar_back);
        setSupportActionBar(toolbar);
        // The toolbar image closes the screen directly; the action-bar up arrow goes through
        // onBackPressed.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.campaign_detail_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        FirebaseHelper.getViewRecordsRef().o(campaignId).g(30).b(new ValueEventListener() {

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A fresh list on each callback, so a later update replaces the shown records
                // instead of adding to them.
                final ArrayList<ViewRecord> viewers = new ArrayList<>();
                if (dataSnapshot.b()) {
                    for (DataSnapshot snapshot : dataSnapshot.c()) {
                        // Insert at the front so the list is shown in reverse order
                        viewers.add(0, snapshot.getValue(ViewRecord.class));
                    }
                }
                // A new adapter is built on every callback; earlier instances are dropped once
                // this one is set.
                adapter = new CampaignDetailAdapter(getApplicationContext(), new CampaignDetailAdapter.OnItemBindListener() {
                    @Override
                    public void onBind(CampaignDetailAdapter.ViewHolder myViewHolder, DetailItem viewer) {
                        myViewHolder.bind(viewer);
                    }
                });
                // The campaign is read only after the records arrive, so the adapter is never
                // attached until both are loaded.
                FirebaseHelper.getCampaignsRef()
                        .o(campaignId)
                        .b(new ValueEventListener() {
                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }

                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                Campaign campaign = dataSnapshot.getValue(Campaign.class);
                                // With no campaign the adapter is never attached and the list
                                // stays blank, even when viewer records exist.
                                if (campaign == null) {
                                    return;
                                }
                                adapter.setCampaign(campaign);
                                adapter.setItems(viewers);
                                recyclerView.setAdapter(adapter);
                                adapter.o();
                            }
                        });

            }
        });

    }
}
