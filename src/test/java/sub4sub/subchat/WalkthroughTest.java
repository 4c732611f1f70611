/*
 * Checks the first-run walkthrough under Robolectric. With KEY_SHOW_FTU set, the sign-in activity
 * must hand over to ManHinhFTUActivity, whose ViewPager is stepped with the next and skip labels.
 * Both ways out, finishing on the last slide or skipping on the first, must start the sign-in
 * activity and close the walkthrough.
 */
package sub4sub.subchat;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;

import sub4sub.subchat.util.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WalkthroughTest extends AppSupport {

    /**
     * Turns the first-run flag on, then requires the sign-in screen to start the walkthrough and
     * finish itself. The walkthrough is then built from that same intent.
     */
    private ManHinhFTUActivity firstRun() {
        Prefs.putBoolean(Prefs.KEY_SHOW_FTU, true);
        ManHinhDangNhapActivity launcher = Robolectric.buildActivity(ManHinhDangNhapActivity.class).setup().get();
        Intent walkthrough = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ManHinhFTUActivity.class.getName(), walkthrough.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        return Robolectric.buildActivity(ManHinhFTUActivity.class, walkthrough).setup().get();
    }

    @Test
    public void nextAndPreviousStepThroughFourSlidesThenFinishOpensSignInOnce() {
        ManHinhFTUActivity ftu = firstRun();
        ViewPager pager = ftu.findViewById(R.id.view_pager_setup_wizard);
        TextView next = ftu.findViewById(R.id.txt_ftu_next);
        TextView skip = ftu.findViewById(R.id.txt_ftu_skip);
        assertEquals(4, pager.getAdapter().getCount());

        next.performClick();
        assertEquals(1, pager.getCurrentItem());
        // Past the first slide, the skip label shows R.string.truoc_do and steps back one slide.
        assertEquals(ftu.getString(R.string.truoc_do), skip.getText().toString());
        skip.performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(ftu.getString(R.string.bo_qua), skip.getText().toString());

        next.performClick();
        next.performClick();
        next.performClick();
        assertEquals(3, pager.getCurrentItem());
        // On the last slide, index 3, the next label shows R.string.ket_thuc, and clicking it
        // leaves the walkthrough.
        assertEquals(ftu.getString(R.string.ket_thuc), next.getText().toString());
        next.performClick();
        assertEquals(ManHinhDangNhapActivity.class.getName(), shadowOf(ftu).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ftu.isFinishing());

        // not shown again: the sign-in screen stays
        ManHinhDangNhapActivity signIn = Robolectric.buildActivity(ManHinhDangNhapActivity.class).setup().get();
        // No started activity means finishing the walkthrough cleared the first-run flag.
        assertNull(shadowOf(signIn).getNextStartedActivity());
        assertFalse(signIn.isFinishing());
    }

    @Test
    public void skipOnTheFirstSlideOpensSignIn() {
        ManHinhFTUActivity ftu = firstRun();
        ((TextView) ftu.findViewById(R.id.txt_ftu_skip)).performClick();
        assertEquals(ManHinhDangNhapActivity.class.getName(), shadowOf(ftu).getNextStartedActivity().getComponent().getClassName());
        // The default true makes this pass only if false was actually stored.
        assertFalse(Prefs.getBoolean(Prefs.KEY_SHOW_FTU, true));
    }
}
