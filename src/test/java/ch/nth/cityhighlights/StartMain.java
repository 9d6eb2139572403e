/*
 * Starts Main through TestSupport with real service binders and lets it settle. It then prints the
 * texts on screen and renders the window to a PNG, opens the menu, and repeats both steps; native
 * graphics mode makes the bitmap hold real pixels.
 */
package ch.nth.cityhighlights;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import ch.nth.cityhighlights.activities.Main;

// The start command (README): the backend stand-in must be running. Prints the shown texts and writes
// target/start.png, then opens the menu and does the same in target/start-menu.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMain {
    @Test
    public void run() throws Exception {
        Main main = TestSupport.startMain();
        int[] rounds = {0};
        // The counter makes the condition true on its 41st check, so this runs 41 idle passes of
        // 50 ms on the looper clock, with a real 50 ms sleep between passes.
        TestSupport.idleUntil(() -> ++rounds[0] > 40);
        shoot(main, "target/start.png");
        // the menu icon, as a user taps it
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // A condition that is already true gives exactly one 50 ms idle pass, which is enough for
        // the menu to show.
        TestSupport.idleUntil(() -> true);
        shoot(main, "target/start-menu.png");
    }

    /**
     * The decor view must already be laid out, because a bitmap of width or height 0 cannot be
     * created.
     */
    private static void shoot(Main main, String file) throws Exception {
        View decor = main.getWindow().getDecorView();
        System.out.println("== " + file);
        print(decor);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks the view tree depth first and prints only visible TextViews with text; buttons are
     * TextViews, so their labels appear as well.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
