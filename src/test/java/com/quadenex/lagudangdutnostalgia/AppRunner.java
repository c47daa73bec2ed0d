/*
 * Wires real service instances into Robolectric's binding table and opens each screen from the
 * intent the previous step started. Between steps it calls settle, which pumps the main looper and
 * hands each started service intent to the matching instance or to a freshly built IntentService.
 * show then dumps the visible text of the window and renders it to a bitmap. The services map is
 * shared between run and settle, so a started intent reaches the same object the activities bound
 * to.
 */
package com.quadenex.lagudangdutnostalgia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Not a test: runs the app under Robolectric the way Android would, against the media stand-in
 * that stubs/start.sh serves. It opens the manifest's launcher activity, taps a tile (-Dtile=0..7),
 * then taps the player's first track, printing what each screen shows and writing a PNG of each
 * screen to target/screens/. Robolectric's MediaPlayer plays nothing aloud.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();

    @Test
    public void run() throws Exception {
        // Every data source reports a 2000 ms duration with no preparation delay, so any URL the
        // app picks can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        for (Class<? extends Service> type : new Class[] {AudioService.class, AudioCacheService.class}) {
            Service service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
            // Binding either service hands back this instance's binder instead of creating a new
            // service.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                    new ComponentName(app, type), service.onBind(null));
        }

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity dashboard = open(launch);
        RecyclerView tiles = dashboard.findViewById(R.id.tiles);
        show(dashboard, "dashboard");

        // Read from the tile system property, 0 when unset. A position with no laid-out view
        // holder gives null here, and the click then throws.
        int tile = Integer.getInteger("tile", 0);
        tiles.findViewHolderForAdapterPosition(tile).itemView.performClick();
        // The tile's click only records the intent; the activity is built from it by hand.
        Activity player = open(shadowOf(app).getNextStartedActivity());
        show(player, "player");

        ListView tracks = player.findViewById(R.id.tracks);
        shadowOf(tracks).performItemClick(0);
        settle();
        show(player, "playing");
    }

    private Activity open(Intent intent) throws Exception {
        // The class comes from the intent's component, so the intent must be explicit.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper and the services the app starts until nothing more happens. */
    private void settle() throws Exception {
        int quiet = 0;
        // Ends after ten rounds in a row with nothing started, about half a second of sleeps, or
        // after 200 rounds however busy.
        for (int round = 0; round < 200 && quiet < 10; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                quiet++;
                // The pause gives background threads time to post their results back to the main
                // looper before the next idle.
                Thread.sleep(50);
                continue;
            }
            quiet = 0;
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (services.containsKey(type.getName())) {
                // Robolectric lists bindService's intents with the started ones.
                if (!intent.filterEquals(new Intent(app, type))) {
                    // The round number serves as the start id.
                    services.get(type.getName()).onStartCommand(intent, 0, round);
                }
            } else if (IntentService.class.isAssignableFrom(type)) {
                // Other IntentServices are built per intent, and their protected onHandleIntent is
                // invoked reflectively, so their handler runs synchronously on this thread.
                IntentService service = Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
        }
    }

    private void show(Activity activity, String name) throws Exception {
        System.out.println("== " + name + ": " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        print(root);
        File dir = new File("target/screens");
        dir.mkdirs();
        // The bitmap takes the decor view's laid-out size; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(dir, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   (screen written to " + file + ")");
    }

    private static void print(View view) {
        // An invisible or gone view hides its whole subtree from the dump.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only non-empty texts are printed, flat and in tree order, without their nesting.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
