package ch.nth.cityhighlights;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ch.nth.cityhighlights.activities.Main;
import ch.nth.cityhighlights.service.AllDataService;
import ch.nth.cityhighlights.service.DataLoadingService;

public class TestSupport {
    private static Process sBackend;

    public static void startBackend() throws Exception {
        sBackend = new ProcessBuilder("java", "stubs/server/Backend.java", "8089")
                .redirectErrorStream(true).redirectOutput(new File("target/backend.log")).start();
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", 8089)) {
                return;
            } catch (Exception e) {
                if (i > 300) throw e;
                Thread.sleep(100);
            }
        }
    }

    public static void stopBackend() throws Exception {
        sBackend.destroy();
        sBackend.waitFor();
    }

    // the host's part: bindService hands over each service's real binder
    public static Main startMain() {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> c : java.util.List.of(DataLoadingService.class, AllDataService.class)) {
            Intent intent = new Intent(app, c);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c),
                    Robolectric.buildService(c, intent).create().get().onBind(intent));
        }
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    // lets background work (threads, network) finish and runs what it posts; bounded to ~15 s
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    public static TextView findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText()))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    // taps the shown text as a user would: a list row through its list, else the view itself
    public static boolean clickText(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        for (View v = view; v != null && v.getParent() instanceof View; v = (View) v.getParent())
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                return list.performItemClick(v, position, list.getItemIdAtPosition(position));
            }
        return view != null && view.performClick();
    }
}
