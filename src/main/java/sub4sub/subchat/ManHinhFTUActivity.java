/*
 * Runs a four-page first-run walkthrough: a ViewPager filled by SlidePagerAdapter, one indicator
 * view per page, and two text buttons that move forward and back. The field currentPage is shared
 * by both click handlers and the page-change listener. A tap changes currentPage and calls
 * setCurrentItem, and the ViewPager then reports the selection back through onPageSelected, which
 * redraws the indicators and button labels. Leaving from the last page with next, or from the
 * first page with skip, opens ManHinhDangNhapActivity, stores false under Prefs.KEY_SHOW_FTU and
 * finishes this activity.
 */
package sub4sub.subchat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import sub4sub.subchat.util.Prefs;

public class ManHinhFTUActivity extends AppCompatActivity {

    /**
     * One indicator per page; updateIndicators keeps exactly one of them fully opaque for a
     * position in 0..3.
     */
    private View indicator1, indicator2, indicator3, indicator4;
    private ViewPager viewPager;
    private TextView nextText, skipText;
    /**
     * Index of the shown page, 0..3, written by the two click handlers and by onPageSelected so
     * that taps and swipes agree.
     */
    private int currentPage = 0;

    /**
     * Dims all four indicators to 0.25 first so the previous page's indicator is cleared, then
     * raises the one for position to full opacity; a position outside 0..3 leaves all four dimmed.
     */
    private void updateIndicators(int position) {
        // by default grey out (low opacity)
        indicator1.setAlpha(0.25f);
        indicator2.setAlpha(0.25f);
        indicator3.setAlpha(0.25f);
        indicator4.setAlpha(0.25f);

        switch (position) {
            case 0:indicator1.setAlpha(1f); break;
            case 1:indicator2.setAlpha(1f); break;
            case 2:indicator3.setAlpha(1f); break;
            case 3:indicator4.setAlpha(1f); break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ftu);

        viewPager = (ViewPager) findViewById(R.id.view_pager_setup_wizard);
        indicator1 = findViewById(R.id.sw_control_indicator1);
        indicator2 = findViewById(R.id.sw_control_indicator2);
        indicator3 = findViewById(R.id.sw_control_indicator3);
        indicator4 = findViewById(R.id.sw_control_indicator4);
        nextText = (TextView) findViewById(R.id.txt_ftu_next);
        skipText = (TextView) findViewById(R.id.txt_ftu_skip);

        // show 4 pages to the user
        nextText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last page the next button ends the walkthrough: the flag is cleared so
                // the walkthrough is not shown again, and finish removes it from the back stack.
                if (currentPage == 3) {
                    Intent intent = new Intent(ManHinhFTUActivity.this, ManHinhDangNhapActivity.class);
                    startActivity(intent);
                    Prefs.putBoolean(Prefs.KEY_SHOW_FTU, false);
                    ManHinhFTUActivity.this.finish();
                } else {
                    // For example, a tap on page 1 sets currentPage to 2 and shows the third page;
                    // the label change then happens in onPageSelected.
                    currentPage++;
                    viewPager.setCurrentItem(currentPage);
                }
            }
        });

        skipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the first page the left button acts as skip, with the same exit steps as
                // finishing from the last page.
                if (currentPage == 0) {
                    Intent intent = new Intent(ManHinhFTUActivity.this, ManHinhDangNhapActivity.class);
                    startActivity(intent);
                    Prefs.putBoolean(Prefs.KEY_SHOW_FTU, false);
                    ManHinhFTUActivity.this.finish();
                } else {
                    currentPage--;
                    viewPager.setCurrentItem(currentPage);
                }
            }
        });

        // hook up the adapter to the viewpager
        SlidePagerAdapter adapter = new SlidePagerAdapter(this);
        viewPager.setAdapter(adapter);

        // handle page change to update our control state
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageSelected(int i) {
                // Keeps currentPage in step when the user swipes instead of tapping, so the
                // buttons count from the page actually shown.
                currentPage = i;
                updateIndicators(i);
                // The left label reads bo_qua only on page 0 and truoc_do elsewhere, matching the
                // skip-or-back choice in its click handler.
                if (i == 0) {
                    skipText.setText(getString(R.string.bo_qua));
                } else {
                    skipText.setText(getString(R.string.truoc_do));
                }

                // Only page 3 shows ket_thuc on the next button, matching the click handler that
                // exits there.
                if (i == 3) {
                    nextText.setText(getString(R.string.ket_thuc));
                } else {
                    nextText.setText(getString(R.string.tiep));
                }
            }
        });

        // finally update the state to the first screen
        updateIndicators(currentPage);
    }
}
