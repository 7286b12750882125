/*
 * Test base that each Robolectric screen test extends to drive the app's activities and check what
 * they show. Before each test it starts a new BackendServer, calls serveThisJvm on it and clears
 * static app state, and after the test it stops that server. The helpers sign a user in, launch
 * and follow activities, and hand results back to the screens that asked for them. They also pick
 * and crop pictures, and find, tap and read list rows. Because the app's network replies reach the
 * main looper asynchronously, every check that depends on them goes through waitFor.
 */
package com.lorredor.xiaoneitong;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorredor.pushservice.PushReceiver;
import com.lorredor.util.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's screens in Robolectric against a fresh backend stand-in for each test,
 * reached through the JVM's proxy setting as the app's own URLs are.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Set again by startBackend before every test; subclasses call failRoute on it to make one
     * route answer with a chosen body.
     */
    protected BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = BackendServer.start(0);
        server.serveThisJvm();
        // Sets UserManager's static mUserManager to null through reflection, so no user object
        // from an earlier test's sign-in carries over through that static field.
        Field userManager = UserManager.class.getDeclaredField("mUserManager");
        userManager.setAccessible(true);
        userManager.set(null, null);
        // A static field outlives a single test, so it is reset here before every test.
        PushReceiver.clientId = "";
    }

    @After
    public void stopBackend() {
        // Runs after every test, including failed ones, so one test's server never answers the
        // next test.
        server.stop();
    }

    /** Runs the main looper until done, as the app's callbacks arrive from the network. */
    protected static void waitFor(String what, BooleanSupplier done) {
        // Wall-clock deadline of 15000 ms; a condition that is still false after that fails the
        // test with the given description.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Runs the tasks already queued on the main looper, which is where the app's network
            // callbacks are delivered.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short real sleep lets background network threads make progress between
                // polls; each check is about 10 ms apart.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected static void idleFor(long millis) {
        // Unlike waitFor, this advances the looper's clock by the given time, so delayed posts
        // become due without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist as soon
        // as this returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the next activity the app starts, checks its class and runs it. */
    protected static <T extends Activity> T follow(Class<T> expected) {
        Intent next = waitForStart();
        // Compares class names because the started intent carries only a component name, not a
        // class object.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return launch(expected, next);
    }

    /** Waits for the next activity the app starts, not run. */
    protected static Intent waitForStart() {
        // A one-element array lets the lambda keep the intent it consumed: getNextStartedActivity
        // removes the intent it returns, so a second call would not see it again.
        final Intent[] next = new Intent[1];
        waitFor("an activity to start", () ->
                (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The next activity the app starts, not run. */
    protected static Intent next(Class<? extends Activity> expected) {
        // Does not wait; the start must already have been recorded, and a matching intent is
        // consumed from the queue.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Hands the finished screen's result back to the screen that started it. */
    protected static void returnResult(Activity caller, Activity done) {
        // The result code and data are only final once done is finishing, so this waits for that
        // first.
        waitFor(done.getClass().getSimpleName() + " to finish", done::isFinishing);
        // done's own intent is passed as the request, which tells caller's shadow which of its
        // requests this result answers.
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
                shadowOf(done).getResultIntent());
    }

    /** Pauses and destroys an activity, so its background threads stop. */
    protected static void close(Activity activity) {
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        // Runs pause, stop and destroy in the order a real activity goes through them.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnDestroy(activity);
    }

    /** Picks a picture from the gallery of a screen whose picture panel is open, and crops it as the phone's crop step does. */
    protected static void pickAndCrop(PictureActivity screen) throws IOException {
        click(screen, R.id.gallery_btn);
        ShadowActivity shadow = shadowOf(screen);
        // Consuming the pick request here also leaves the crop request as the next one recorded
        // for a result.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadow.receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // the phone's crop step: writes the picture where asked and hands it back
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        // The crop request must ask for a 200-pixel output width; the picture written below uses
        // the same size.
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(200, crop.getIntExtra("outputX", 0));
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a real 200 by 200 JPEG to the path the app named in EXTRA_OUTPUT, so the app can
        // read the cropped file back from disk.
        ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "jpg", new File(out.getPath()));
        // The reply also carries a 200 by 200 bitmap under the extra "data".
        shadow.receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
    }

    /** Presses the positive button of the latest alert dialog. */
    protected static void confirm() {
        // Only the most recently shown dialog is pressed, so call this right after the action that
        // opens it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Signs a seeded user in through the login screen (password 123456) and runs Main. */
    protected static MainActivity signIn(String rolenum) {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        type(login, R.id.username_edt, rolenum);
        type(login, R.id.password_edt, "123456");
        click(login, R.id.login_btn);
        return follow(MainActivity.class);
    }

    protected static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Fails with a clear assertion when the id is missing, rather than a NullPointerException
        // on getText.
        assertNotNull(view);
        return view.getText().toString();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The list's row showing text, once the list shows it. */
    protected static View row(ListView list, String text) {
        View[] row = new View[1];
        waitFor("a row showing " + text, () -> {
            for (int i = 0; i < list.getChildCount() && row[0] == null; i++) {
                // Checks only children that are currently laid out; waitFor repeats the scan until
                // a matching row has appeared.
                row[0] = shows(list.getChildAt(i), text) ? list.getChildAt(i) : null;
            }
            return row[0] != null;
        });
        return row[0];
    }

    /** Taps the list's row showing text, as the list reports a tap. */
    protected static void tap(ListView list, String text) {
        View row = row(list, text);
        // Maps the child view back to its adapter position, so the click handler gets the same
        // position and id a real tap would.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    protected static void touch(View view) {
        // A down event at time 0 and an up event at 50 ms, both at (10, 10), which the view
        // handles as a short press.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    protected static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        // Searches depth first through nested groups, so a row whose TextView sits deep inside its
        // layout still matches.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    protected static View pageShowing(ViewPager pager, String number) {
        // Looks only at pages the pager has attached as children; returns null when none of them
        // shows the number.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (shows(pager.getChildAt(i), number)) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    protected static int images(CharSequence text) {
        // The text must be a Spanned, or the cast throws; the result is how many ImageSpans cover
        // the whole text.
        return ((Spanned) text).getSpans(0, text.length(), ImageSpan.class).length;
    }
}
