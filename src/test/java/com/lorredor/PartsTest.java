/*
 * Each test drives one helper through the Robolectric application and checks only what comes out:
 * circle colours in draw order, row counts, rounded sizes, callback sequences, and which keys stay
 * cached. The bitmap-cache tests use 2x2 RGB_565 bitmaps at 2 bytes per pixel, or 8 bytes each, so
 * the cache sizes in the inline notes can be checked by simple counting.
 */
package com.lorredor;

import android.app.Application;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.lorredor.util.BitmapMemoryCache;
import com.lorredor.util.DatabaseUtil;
import com.lorredor.util.DownloadWatcher;
import com.lorredor.util.HttpDownloader;
import com.lorredor.util.Utils;
import com.lorredor.view.StepView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules of the small parts the app uses: StepView, DatabaseUtil, Utils, HttpDownloader, BitmapMemoryCache. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    @Test
    public void stepViewHighlightsOnlyTheCurrentStep() {
        StepView steps = new StepView(RuntimeEnvironment.getApplication());
        steps.setCurrentID(1);
        // UNSPECIFIED lets StepView choose its own size. layout then gives it exactly that size so
        // that draw has bounds.
        int any = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        steps.measure(any, any);
        steps.layout(0, 0, steps.getMeasuredWidth(), steps.getMeasuredHeight());
        List<Integer> circles = new ArrayList<>();
        // This anonymous Canvas records the paint colour of each drawCircle call instead of
        // drawing, so the list holds the circles in the order they are drawn.
        steps.draw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                circles.add(paint.getColor());
            }
        });
        // With current id 1 there are three circles, and only the middle one takes the highlight
        // colour.
        assertEquals(Arrays.asList(Color.GRAY, Color.parseColor("#fe6027"), Color.GRAY), circles);
    }

    @Test
    public void databaseUtilClearEmptiesItsTable() {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseUtil database = new DatabaseUtil(app);
        database.getWritableDatabase().execSQL("insert into driver_tb (id) values (?)", new Object[] { 7 });
        database.clearDatabase();
        // try-with-resources closes the cursor even if the assertion fails.
        try (Cursor rows = database.getReadableDatabase().rawQuery("select count(*) from driver_tb", null)) {
            rows.moveToFirst();
            assertEquals(0, rows.getInt(0));
        }
    }

    @Test
    public void pow2RoundsUpToAPowerOfTwo() {
        assertEquals(1, Utils.pow2(1));
        assertEquals(4, Utils.pow2(3));
        assertEquals(4, Utils.pow2(4));
        assertEquals(8, Utils.pow2(5));
        assertEquals(16, Utils.pow2(9));
        assertEquals(2048, Utils.pow2(1080));
    }

    @Test
    public void getStringReadsEveryLineEachFollowedByABlankLine() {
        byte[] text = "第一行\n第二行".getBytes(StandardCharsets.UTF_8);
        // Every line comes back followed by two newlines, including the last line, which had none.
        // A null stream yields null, not an empty string.
        assertEquals("第一行\n\n第二行\n\n", Utils.getString(new ByteArrayInputStream(text)));
        assertNull(Utils.getString(null));
    }

    @Test
    public void networkIsAvailableOnlyWhenAnInterfaceIsConnected() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        // Both interface types are first marked disconnected, so the false result does not depend
        // on the shadow's default network state.
        for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        assertFalse(Utils.isNetworkAvaliable(app));
        // Connecting only the Wi-Fi entry is enough to make the result true.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Utils.isNetworkAvaliable(app));
    }

    @Test
    public void downloaderReportsAFailedConnectionAsAFailureOnly() {
        String unreachable = "http://127.0.0.1:1/none";
        List<String> events = new ArrayList<>();
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "none");
        // A failed connection must return -1 and fire onFailed alone. No length, bytes or
        // completed callback may come before or after it.
        assertEquals(-1, new HttpDownloader().downFile(unreachable, target.getPath(), new DownloadWatcher() {
            public void onGetLength(int length) { events.add("length"); }
            public void onGetBytes(int byteLength) { events.add("bytes"); }
            public void onFailed() { events.add("failed"); }
            public void onCompleted() { events.add("completed"); }
        }));
        assertEquals(List.of("failed"), events);
        // The byte-array variant reports the same failure as null.
        assertNull(new HttpDownloader().download(unreachable));
    }

    @Test
    public void memoryCacheEvictsTheLeastRecentlyUsedAndRefusesWhatNeverFits() {
        // Three 8-byte bitmaps fill the 24 bytes exactly, so every put succeeds without evicting
        // anything.
        BitmapMemoryCache cache = new BitmapMemoryCache(2, 2, 24); // room for three 2x2 bitmaps
        for (String key : new String[] { "a", "b", "c" }) {
            assertTrue(cache.put(key, Bitmap.createBitmap(2, 2, Bitmap.Config.RGB_565)));
        }
        // Reading a marks it as recently used, so adding d evicts b, the least recently used
        // entry.
        cache.getBitmap("a");
        cache.put("d", Bitmap.createBitmap(2, 2, Bitmap.Config.RGB_565));
        assertFalse(cache.contains("b"));
        assertTrue(cache.contains("a") && cache.contains("c") && cache.contains("d"));
        // A 4x4 RGB_565 bitmap needs 32 bytes, more than the whole 24-byte budget. put refuses it
        // rather than evicting everything.
        assertFalse(cache.put("e", Bitmap.createBitmap(4, 4, Bitmap.Config.RGB_565)));
    }

    @Test
    public void memoryCacheSamplesALargeFileAndKeepsNoneForAMissingOne() throws Exception {
        BitmapMemoryCache cache = new BitmapMemoryCache(4, 4, 32); // room for one 4x4 bitmap
        String file = imageFile(16, 16);
        // The 16x16 file is decoded down to 4x4, a factor of 4 on each side, and the result is
        // cached under "big".
        assertEquals(4, cache.loadBitmapFromFile("big", file, false).getWidth());
        assertTrue(cache.contains("big"));
        String missing = file + ".gone";
        ShadowBitmapFactory.setAllowInvalidImageData(false); // a missing file decodes to null, as on a device
        assertNull(cache.loadBitmap("a", missing));
        assertNull(cache.loadBitmapFromFile("b", missing, false));
        assertNull(cache.loadBitmapFromFile("c", missing, 4, 4, true));
        assertNull(cache.loadCircledBitmapFromFile("d", missing, 2));
        // None of the four failed loads leaves its key in the cache.
        assertFalse(cache.contains("a") || cache.contains("b") || cache.contains("c") || cache.contains("d"));
    }

    @Test
    public void memoryCacheCountsACircledBitmapWithItsRim() throws Exception {
        BitmapMemoryCache cache = new BitmapMemoryCache(4, 4, 64); // room for eight 2x2 bitmaps
        // An 8x8 file with rim argument 2 comes back 4 pixels wide.
        assertEquals(4, cache.loadCircledBitmapFromFile("circle", imageFile(8, 8), 2).getWidth());
        for (String key : new String[] { "a", "b", "c", "d", "e" }) {
            cache.put(key, Bitmap.createBitmap(2, 2, Bitmap.Config.RGB_565));
        }
        // The five puts add 40 bytes to the 64-byte budget. Because that evicts the circled bitmap
        // but keeps both a and e, the size charged for it must be more than the 24 bytes that were
        // left.
        assertFalse(cache.contains("circle"));
        assertTrue(cache.contains("a") && cache.contains("e"));
    }

    /**
     * Writes a real PNG of the given size to a temp file, so the cache's file loaders decode
     * actual dimensions.
     */
    private static String imageFile(int width, int height) throws Exception {
        File file = File.createTempFile("image", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
