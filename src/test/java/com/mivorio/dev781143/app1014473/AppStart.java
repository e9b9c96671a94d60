/*
 * Boots the main screen under Robolectric with native graphics and reports what it shows.
 * AudioService is created first and its binder registered, so the screen's bind calls reach a real
 * service. Each service intent the screen starts is then executed by run, with the main looper
 * drained between them so that follow-up intents and results arrive. Finally the decor view is
 * measured and laid out at its own size, its texts are printed through texts, and it is drawn into
 * a bitmap.
 */
package com.mivorio.dev781143.app1014473;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start under Robolectric, its host: `mvn -B test -Dtest=AppStart`. The host part only:
 * the real AudioService is registered for binding, Audio574620 goes through its lifecycle, the
 * service intents that the screen starts are run until none is left, and the screen is printed and
 * saved as target/Audio574620.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service must exist and its binder must be registered before the activity is built,
        // because binding happens during the activity's setup.
        AudioService audioService = Robolectric.setupService(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));

        Audio574620 activity = Robolectric.buildActivity(Audio574620.class).setup().get();
        Intent started;
        // Services may start further services; getNextStartedService removes each intent from the
        // queue, so the loop ends only when nothing new was started.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            run(started);
            ShadowLooper.idleMainLooper();
        }

        View decor = activity.getWindow().getDecorView();
        // EXACTLY specs of the decor's current width and height force a measure and layout pass,
        // so children have real bounds before they are read and drawn.
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());

        System.out.println("title: " + activity.getSupportActionBar().getTitle());
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only rows the RecyclerView has attached as child views are printed, not every adapter
        // item.
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("row " + i + ": " + texts(rows.getChildAt(i)));
        }
        System.out.println("controls: " + texts(activity.findViewById(R.id.music_controls)));

        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // FileOutputStream does not create missing folders, so the target directory must already
        // exist.
        File file = new File("target", "Audio574620.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    /** Runs one started service intent as Android would: onHandleIntent for an IntentService. */
    private static void run(Intent intent) throws Exception {
        // The started intent's component names the service class, which must extend Service or
        // asSubclass throws.
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Service service = Robolectric.buildService(cls, intent).create().get();
        if (service instanceof IntentService) {
            // onHandleIntent is protected, so it is made accessible. getDeclaredMethod finds it
            // only when the concrete class itself declares it, not when it is only inherited.
            Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } else {
            // Non-IntentService services get one onStartCommand with flags 0 and startId 1.
            service.onStartCommand(intent, 0, 1);
        }
    }

    /**
     * Gathers visible text depth first. A TextView gives its own text, and a group joins its
     * children's non-empty results with " | ". For example, two visible TextViews showing "1:05"
     * and "3:00" give "1:05 | 3:00", and any other view gives "".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = texts(group.getChildAt(i));
                // Visibility is tested on each child here, not inside the recursion, so the view
                // passed at the top is printed even if it is hidden.
                if (!child.isEmpty() && group.getChildAt(i).getVisibility() == View.VISIBLE) {
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }
}
