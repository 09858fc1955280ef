/*
 * Tests the introductory slides. Next, the dots, and the skip and OK buttons move a three-page
 * pager or open the recorder. Under a right-to-left locale the pager's items run backwards, while
 * the carousel's page and the dots keep the reading order.
 */
package com.ralsalia.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garrobex.widget.viewCarousel.ViewCarousel;
import com.ralsalia.soundrecorder.utils.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class IntroCarouselTest {
    /**
     * Holds the JVM-wide default locale from construction, restored after each test because the
     * right-to-left test changes it.
     */
    private final Locale mLocale = Locale.getDefault();
    private Application mApp;
    private IntroductoryActivity mActivity;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Locale.setDefault(mLocale);
    }

    private void launch() {
        mActivity = Device.launch(IntroductoryActivity.class, new Intent(mApp, IntroductoryActivity.class)).get();
    }

    /** Runs the pager's smooth scroll frames to the end (Robolectric never draws). */
    private void settle() {
        // Runs 60 frames of 16 ms, about one second, calling computeScroll after each so the
        // scroller reaches its target.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            view(R.id.slides_pager).computeScroll();
        }
    }

    private void click(View view) {
        view.performClick();
        settle();
    }

    private View view(int id) {
        return mActivity.findViewById(id);
    }

    private ViewGroup dots() {
        return (ViewGroup) view(R.id.slidesOverlayDots);
    }

    /** The pager's item and the dots in child order, e.g. "1 .o.". */
    private String page() {
        StringBuilder s = new StringBuilder(((ViewPager) view(R.id.slides_pager)).getCurrentItem() + " ");
        for (int i = 0; i < dots().getChildCount(); i++) {
            s.append(shadowOf(((ImageView) dots().getChildAt(i)).getDrawable()).getCreatedFromResId()
                    == R.drawable.view_carousel_selected_dot ? 'o' : '.');
        }
        return s.toString();
    }

    private void assertOpensRecorder() {
        assertFalse(PrefUtils.getBoolean(mApp, "sound_recorder_first_run", true));
        assertEquals(SoundRecorder.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void nextPagesThroughSlidesAndOkGotItOpensRecorder() {
        launch();
        assertEquals(3, ((ViewPager) view(R.id.slides_pager)).getAdapter().getCount());
        assertEquals("0 o..", page());
        // OK appears only on the last slide, where it replaces next.
        assertEquals(View.GONE, view(R.id.slidesOverlayButtonOkGotIt).getVisibility());
        click(view(R.id.slidesOverlayButtonNext));
        assertEquals("1 .o.", page());
        click(view(R.id.slidesOverlayButtonNext));
        assertEquals("2 ..o", page());
        assertEquals(View.VISIBLE, view(R.id.slidesOverlayButtonOkGotIt).getVisibility());
        assertEquals(View.GONE, view(R.id.slidesOverlayButtonNext).getVisibility());
        // The first-run flag stays unset while the slides are only being paged.
        assertTrue(PrefUtils.getBoolean(mApp, "sound_recorder_first_run", true));
        click(view(R.id.slidesOverlayButtonOkGotIt));
        assertOpensRecorder();
    }

    @Test
    public void skipButtonOpensRecorder() {
        launch();
        click(view(R.id.intro_skip_button));
        assertOpensRecorder();
    }

    @Test
    public void dotClickGoesToItsPage() {
        launch();
        // Dots jump straight to their page, forwards and back.
        click(dots().getChildAt(2));
        assertEquals("2 ..o", page());
        click(dots().getChildAt(1));
        assertEquals("1 .o.", page());
    }

    @Test
    public void rtlMirrorsPagesAndDots() {
        // Set before launch so the activity is created under a right-to-left locale.
        Locale.setDefault(new Locale("ar"));
        launch();
        ViewCarousel carousel = (ViewCarousel) view(R.id.carousel_intro);
        ViewPager pager = (ViewPager) view(R.id.slides_pager);
        // The pager opens on its last item, which is the carousel's page 0 and the first dot
        // child.
        assertEquals("2 o..", page());
        assertEquals(0, carousel.getCurrentPage());
        // The overlay holding the skip button sits at the pager's scroll offset, over the page on
        // screen.
        assertEquals(pager.getScrollX(), ((View) view(R.id.intro_skip_button).getParent()).getLeft());

        click(view(R.id.slidesOverlayButtonNext));
        assertEquals("1 .o.", page());
        assertEquals(1, carousel.getCurrentPage());
        // setPage takes the carousel's page: page 2 is pager item 0 and lights the third dot,
        // where OK shows.
        carousel.setPage(2);
        settle();
        assertEquals("0 ..o", page());
        assertEquals(2, carousel.getCurrentPage());
        assertEquals(View.VISIBLE, view(R.id.slidesOverlayButtonOkGotIt).getVisibility());

        // Dot child 0 maps back to carousel page 0, which is pager item 2.
        click(dots().getChildAt(0));
        assertEquals("2 o..", page());
        assertEquals(0, carousel.getCurrentPage());
    }
}
