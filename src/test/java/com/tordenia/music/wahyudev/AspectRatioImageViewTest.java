/*
 * Checks how AspectRatioImageView measures a 100 x 50 picture when its width is fixed at 300 px
 * and its height is held to at most 200 px. Its ratio attributes are given as inflation would give
 * them, and its relative view is a 400 x 400 ancestor with that id.
 */
package com.tordenia.music.wahyudev;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The control in use: inflated with its attributes inside the ancestor that caps it. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private static AspectRatioImageView measured(String basedOn, String widthRatio) {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // relativeView names the recycler id, which the ancestor below takes, so the view can find
        // the ancestor that caps it.
        final AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.basedOn, basedOn)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.relativeView, "@id/recycler")
                .build();
        final AspectRatioImageView image = new AspectRatioImageView(activity, attrs);
        // A 100 x 50 picture
        image.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        final FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        ancestor.addView(image);
        // The width is fixed at 300 and the height may go up to 200.
        image.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
        return image;
    }

    @Test
    public void itMeasuresToItsPicturesAspectRatioCappedByTheAncestor() {
        // Based on width with ratio 1.0: 300 wide, and 300 * 50 / 100 = 150 high.
        final AspectRatioImageView fromWidth = measured("width", "1.0");
        assertEquals(300, fromWidth.getMeasuredWidth());
        assertEquals(150, fromWidth.getMeasuredHeight());

        // Half the ancestor's 400 caps the width used for the height
        final AspectRatioImageView capped = measured("width", "0.5");
        assertEquals(100, capped.getMeasuredHeight());

        // Based on both with ratio 0.5: the width is 0.5 * 400 = 200 and the height is 200 * 50 /
        // 100 = 100, inside the 200 limit.
        final AspectRatioImageView fitted = measured("width|height", "0.5");
        assertEquals(200, fitted.getMeasuredWidth());
        assertEquals(100, fitted.getMeasuredHeight());
    }
}
