package com.telvenia.radioxdevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.un4seen.bass.BASS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import it.mitology.mobile.R;
import server.RadioServer;

/**
 * Starts the app as a user would: the stand-in server, then MainActivity under Robolectric, which plays
 * the host's part (it runs the main looper and starts the services the app asks for). After a while it
 * logs what the screen shows and writes it to target/screen.png.
 * Run: mvn -B test -Dtest=Launcher [-Dlauncher.seconds=20]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        RadioServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(Duration.ofSeconds(Long.getLong("launcher.seconds", 20)));
        String title = ((TextView) activity.findViewById(R.id.main_textview_title)).getText().toString();
        boolean playing = BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle()) == BASS.BASS_ACTIVE_PLAYING;
        System.out.println("LAUNCHER tab=" + activity.getCurrentTab() + " title=" + title + " playing=" + playing
                + " song=" + (PlayFragment.currentSong == null ? "-" : PlayFragment.currentSong));
        System.out.println("LAUNCHER screen: " + screenshot(activity, new File("target/screen.png")));
    }

    private static Application servicesApp;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    /**
     * Lets the app run for the given time: the main looper's clock moves, and the services the app starts
     * get their start commands (a running one is reused, as Android does; a stopped one is destroyed).
     */
    public static void run(Duration time) throws Exception {
        long end = System.currentTimeMillis() + time.toMillis();
        do {
            Application app = RuntimeEnvironment.getApplication();
            if (app != servicesApp) {
                servicesApp = app;
                services.clear();
            }
            Intent intent;
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                ServiceController<? extends Service> stopped = services.remove(intent.getComponent().getClassName());
                if (stopped != null) {
                    stopped.destroy();
                }
            }
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    services.put(name, service);
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        } while (System.currentTimeMillis() < end);
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(MainActivity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
