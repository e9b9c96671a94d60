/*
 * Checks three view setups under Robolectric: the aspect-ratio image view in its example layout,
 * the screen list losing its adapter once detached, and Glide's decode format as set by the
 * manifest's configuration. Each test builds its own views or activity, so no state carries
 * between tests.
 */
package com.mivorio.dev781143.app1014473;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /** Measures an example view holding a 600x400 drawable in the given exact space. */
    private static AspectRatioImageView measure(View root, int id, int width, int heightSpec) {
        // The cast fails if the id in the inflated example layout does not hold an
        // AspectRatioImageView.
        AspectRatioImageView view = (AspectRatioImageView) root.findViewById(id);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(600);
        drawable.setIntrinsicHeight(400);
        view.setImageDrawable(drawable);
        // The width is always exact. The height spec is the caller's, so each case can test how
        // the view treats the height it is offered.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        return view;
    }

    @Test
    public void aspectRatioImageViewMeasuresFromItsLayoutAttributes() {
        Application app = RuntimeEnvironment.getApplication();
        // The layout is inflated with no parent and no window, so the first three cases measure a
        // detached tree.
        View root = LayoutInflater.from(app).inflate(R.layout.aspect_ratio_example, null);
        int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);

        // both flags: the drawable fits 300x300 both ways
        AspectRatioImageView view = measure(root, R.id.aspect_both, 300, exactly300);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());

        // the width flag: the height follows the width whatever the height spec
        view = measure(root, R.id.aspect_width, 300, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());

        // the 400x300 ancestor limits the space to 0.5 of its width and 0.25 of its height
        view = measure(root, R.id.aspect_reference, 1000, MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY));
        // The limit is 400 x 0.5 = 200 wide and 300 x 0.25 = 75 high. At 3:2, a height of 75 needs
        // 112.5 of width, so the height governs and the width rounds to 113.
        assertEquals(113, view.getMeasuredWidth());
        assertEquals(75, view.getMeasuredHeight());

        // in a window, with no ancestor of the reference id, the space given is kept
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Attaching the root to the activity gives the views a window, the condition under which
        // the kept-space case applies.
        activity.setContentView(root);
        ((ViewGroup) view.getParent()).removeView(view);
        ((ViewGroup) root).addView(view);
        view = measure(root, R.id.aspect_reference, 300, exactly300);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void screenListDetachedHasNoAdapter() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setContentView(R.layout.audio_main);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity, null, null, null, R.layout.audio_list_row_audio574620));

        ((ViewGroup) list.getParent()).removeView(list);

        // Only the removal from the parent happens between setting the adapter and this check, so
        // the detach is what clears it.
        assertNull(list.getAdapter());
    }

    @Test
    public void glideAppliesGlideConfigurationFromTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());

        // The decode format is read from Glide's private field by reflection, and Glide.get above
        // has already applied the manifest's configuration.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
