/*
 * Drives the help tutorial that opens from the main screen's drawer and expects three pages with
 * one dot each. Tapping Next on the last page should record one opening and replace the screen
 * under the "current" tag with the map. The page helper finds a tutorial page by the image name
 * stored in its fragment's arguments, so the checks do not depend on the pager's page order.
 */
package net.teltevia.revenge.help;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import net.teltevia.revenge.Device;
import net.teltevia.revenge.MainActivity;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    /** The tutorial page showing an image (the image name is its argument). */
    private static View page(HelpFragment help, String image) {
        // Searches only the help fragment's child fragments, because the pager's pages live there
        // rather than in the activity's fragment manager.
        for (Fragment f : help.getChildFragmentManager().getFragments())
            if (image.equals(f.getArguments().getString("image"))) return f.getView();
        // Returns null when no page has that image, so the caller fails at its first findViewById.
        return null;
    }

    @Test
    public void theFirstMapVisitShowsThreePagesThenTheMap() {
        MainActivity main = Session.signIn();
        ((ListView) main.findViewById(R.id.list_drawer)).performItemClick(null, 1, 1);
        Device.settle(2000);
        // The "current" tag marks whichever screen main is showing; the same tag is expected to
        // hold the map after Next.
        HelpFragment help = (HelpFragment) main.getSupportFragmentManager().findFragmentByTag("current");
        ViewPager pager = help.getView().findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // The dot strip should hold one child per pager page, so both counts are 3.
        assertEquals(3, ((LinearLayout) help.getView().findViewById(R.id.dot_pager)).getChildCount());

        View first = page(help, "guide_map1");
        assertEquals(View.VISIBLE, first.findViewById(R.id.imageView).getVisibility());
        assertNotNull(((ImageView) first.findViewById(R.id.imageView)).getDrawable());
        assertEquals("Walk around: the map follows your position.", ((TextView) first.findViewById(R.id.imageDescr)).getText().toString());
        // Next is hidden on the first page and expected to show only on the last, which is checked
        // after the jump.
        assertEquals(View.GONE, first.findViewById(R.id.btnNext).getVisibility());

        // Jumps straight to index 2, the third page, with no smooth scroll.
        pager.setCurrentItem(2, false);
        Device.settle(2000);
        View last = page(help, "guide_map3");
        assertEquals(View.VISIBLE, last.findViewById(R.id.imageView).getVisibility());
        assertEquals(View.VISIBLE, last.findViewById(R.id.btnNext).getVisibility());
        last.findViewById(R.id.btnNext).performClick();
        Device.settle(500);
        // Typed read of the "int" preference with default 0; 1 means exactly one completed
        // tutorial run was counted.
        assertEquals(1, ((Revenge) RuntimeEnvironment.getApplication()).getPreference("int", "count_help_opened_1", 0));
        // Compared by class name.
        assertEquals("net.teltevia.revenge.map.MapFragment",
                main.getSupportFragmentManager().findFragmentByTag("current").getClass().getName());
    }
}
