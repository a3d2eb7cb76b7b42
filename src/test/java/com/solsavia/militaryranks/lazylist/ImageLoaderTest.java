/*
 * Tests the app's ImageLoader against a local HTTP server that answers every path with a blank
 * 560-pixel PNG. The exception is /slow.png, which completes slowAsked, blocks until slowGo
 * completes, and then sends a 300-pixel PNG. The two futures hold that download in flight while
 * its view is reused for another URL. bitmap() pumps the main looper until a view shows something
 * other than its resource placeholder.
 */
package com.solsavia.militaryranks.lazylist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.solsavia.militaryranks.MilitaryRanks;
import com.solsavia.militaryranks.R;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    /**
     * The server thread completes slowAsked when /slow.png arrives; slowGo holds that thread in
     * join() until the test releases it.
     */
    private final CompletableFuture<Void> slowAsked = new CompletableFuture<>(), slowGo = new CompletableFuture<>();
    private HttpServer server;

    @After
    public void stop() {
        // Releases a handler still parked in slowGo.join() if the test failed before doing so
        // itself; completing a future twice is harmless.
        slowGo.complete(null);
        if (server != null) {
            server.stop(0);
        }
    }

    // A failed load keeps the placeholder, a load is downscaled to ~140, a recycled view gets its latest URL's image.
    @Test
    public void displayImage() throws Exception {
        byte[] png = png(560), slowPng = png(300);
        // Port 0 lets the system pick a free port, which is read back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool instead of the default dispatcher thread, so /a.png and /b.png are still
        // served while /slow.png is blocked.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", x -> {
            byte[] body = png;
            if (x.getRequestURI().getPath().equals("/slow.png")) {
                slowAsked.complete(null);
                slowGo.join();
                body = slowPng;
            }
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        MilitaryRanks app = (MilitaryRanks) RuntimeEnvironment.getApplication();
        ImageLoader loader = app.getImageLoader();
        ImageView failed = new ImageView(app), loaded = new ImageView(app), recycled = new ImageView(app);
        loader.DisplayImage("http://127.0.0.1:1/x.png", failed);
        loader.DisplayImage(base + "/slow.png", recycled);
        // Waits up to 10 s, so the slow download is surely in flight before recycled is given
        // b.png.
        slowAsked.get(10, TimeUnit.SECONDS);
        loader.DisplayImage(base + "/a.png", loaded);
        loader.DisplayImage(base + "/b.png", recycled);
        // A 560-pixel source comes out 140 wide, a quarter of its size.
        assertEquals(140, bitmap(loaded).getWidth());
        assertEquals(140, bitmap(recycled).getWidth());

        slowGo.complete(null);
        // Polls up to 500 × 10 ms while the main looper has nothing queued, giving the released
        // slow download time to post its result.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // Still 140 wide, so the late 300-pixel slow.png did not replace b.png's image.
        assertEquals(140, bitmap(recycled).getWidth());
        assertEquals(R.drawable.image_placeholder, shadowOf(failed.getDrawable()).getCreatedFromResId());
    }

    private static Bitmap bitmap(ImageView view) throws InterruptedException {
        // -1 means the drawable came from no resource. The loop tries up to 1000 × 10 ms, then one
        // more idle runs anything posted last.
        for (int i = 0; i < 1000 && shadowOf(view.getDrawable()).getCreatedFromResId() != -1; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static byte[] png(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
