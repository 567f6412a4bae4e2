/*
 * Changes only the page coming in from the right, shrinking it and fading it while holding it
 * still. Every other page is reset to full size, full opacity and no offset.
 */
package renvania.musicplayer;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * The page leaving to the left slides away on top, while the page coming in from the right stays
 * in place underneath, fading in and growing to full size. The pagers draw in reverse order so
 * that the lower-indexed page lies on top.
 */
public class PageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        // Only positions strictly between 0 and 1 are changed. The reset branch matters because a
        // recycled page would otherwise keep the scale or alpha it had mid-swipe.
        if (position > 0 && position < 1) {
            // At position 0.4, scale is 0.75 + 0.25 * 0.6 = 0.9 and alpha is 0.6. The translation
            // of -0.4 * width cancels the pager's own offset, so the page stays where it is.
            float scale = 0.75f + 0.25f * (1 - position);
            page.setAlpha(1 - position);
            page.setTranslationX(-position * page.getWidth());
            page.setScaleX(scale);
            page.setScaleY(scale);
        } else {
            page.setAlpha(1);
            page.setTranslationX(0);
            page.setScaleX(1);
            page.setScaleY(1);
        }
    }
}
