// Stand-in for the native half of android-gif-drawable (its JNI library is built for Android's libc
// and no desktop JVM loads it): a Robolectric shadow of GifInfoHandle decoding the GIF with javax.imageio.
// Registered in src/test/resources/robolectric.properties.
package pl.droidsonroids.shadows;

import android.graphics.Bitmap;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {
    static final class Gif {
        final List<int[]> frames = new ArrayList<>();
        int w, h, index;
    }
    static final Map<Long, Gif> HANDLES = new ConcurrentHashMap<>();
    static final AtomicLong NEXT = new AtomicLong(1);

    @Implementation protected static void __staticInitializer__() { /* skip LibraryLoader.loadLibrary() */ }

    static long open(InputStream in) {
        try {
            ImageReader r = ImageIO.getImageReadersByFormatName("gif").next();
            r.setInput(ImageIO.createImageInputStream(in));
            Gif g = new Gif();
            int n = r.getNumImages(true);
            for (int i = 0; i < n; i++) {
                BufferedImage img = r.read(i);
                g.w = Math.max(g.w, img.getWidth());
                g.h = Math.max(g.h, img.getHeight());
                g.frames.add(img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth()));
            }
            long id = NEXT.getAndIncrement();
            HANDLES.put(id, g);
            return id;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Implementation protected static long openFileDescriptor(FileDescriptor fd, long offset, boolean closeOriginal) throws IOException {
        FileInputStream in = new FileInputStream(fd);
        in.getChannel().position(offset);
        return open(in);
    }
    @Implementation protected static long openByteArray(byte[] b) { return open(new ByteArrayInputStream(b)); }
    @Implementation protected static long openDirectByteBuffer(ByteBuffer b) {
        byte[] a = new byte[b.remaining()]; b.duplicate().get(a); return open(new ByteArrayInputStream(a));
    }
    @Implementation protected static long openStream(InputStream in) { return open(in); }
    @Implementation protected static long openFile(String path) throws IOException { return open(new FileInputStream(path)); }

    @Implementation protected static int getWidth(long p) { return HANDLES.get(p).w; }
    @Implementation protected static int getHeight(long p) { return HANDLES.get(p).h; }
    @Implementation protected static int getNumberOfFrames(long p) { return HANDLES.get(p).frames.size(); }
    @Implementation protected static int getCurrentFrameIndex(long p) { return HANDLES.get(p).index; }
    @Implementation protected static int getLoopCount(long p) { return 0; }
    @Implementation protected static int getDuration(long p) { return 100 * HANDLES.get(p).frames.size(); }
    @Implementation protected static int getFrameDuration(long p, int i) { return 100; }
    @Implementation protected static boolean reset(long p) { HANDLES.get(p).index = 0; return true; }
    @Implementation protected static void free(long p) { HANDLES.remove(p); }
    @Implementation protected static long restoreRemainder(long p) { return 0; }

    /** draws the current frame into the buffer, advances, returns the delay until the next frame */
    @Implementation protected static long renderFrame(long p, Bitmap bitmap) {
        Gif g = HANDLES.get(p);
        if (g == null || g.frames.isEmpty()) return -1;
        bitmap.setPixels(g.frames.get(g.index), 0, g.w, 0, 0, g.w, g.h);
        g.index = (g.index + 1) % g.frames.size();
        return 100;
    }
    @Implementation protected static void seekToFrame(long p, int i, Bitmap bitmap) {
        Gif g = HANDLES.get(p);
        g.index = i;
        renderFrame(p, bitmap);
        g.index = i;
    }
}
