package ch.nth.cityhighlights;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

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
            idle(50);
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    // runs the main looper's tasks due within ms, as idleFor does, but at most 10000 of them: an animation
    // that posts itself again while the clock stands still then fails the test instead of hanging it
    public static void idle(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + ms;
        for (int i = 0; i < 10000 && !looper.getNextScheduledTaskTime().isZero()
                && looper.getNextScheduledTaskTime().toMillis() <= end; i++)
            looper.runOneTask();
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, end - SystemClock.uptimeMillis())));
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

    // taps the shown text as a user would
    public static boolean clickText(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        return view != null && touch(activity, view);
    }

    // a finger's tap (down, then up) on the middle of the laid-out view, through the window; true if laid out
    public static boolean touch(Activity activity, View view) {
        idle(50);
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true); // scrolled to, as a user would
        int[] at = new int[2];
        view.getLocationInWindow(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
            activity.dispatchTouchEvent(event);
            event.recycle();
        }
        // a list clicks once its pressed state has shown
        idle(ViewConfiguration.getPressedStateDuration());
        return view.getWidth() > 0;
    }
}
