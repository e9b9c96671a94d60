package com.mivorio.dev781143.app1014473;

import static org.junit.Assert.assertNotNull;

import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WarmTest {
    @Test
    public void warm() {
        assertNotNull(new DetachingRecyclerView(RuntimeEnvironment.getApplication()));
        assertNotNull(RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
