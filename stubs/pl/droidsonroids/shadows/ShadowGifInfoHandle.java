// Stand-in for android-gif-drawable's native half (built for Android's libc): a Robolectric shadow
// decoding the GIF with javax.imageio, registered in src/test/resources/robolectric.properties.
package pl.droidsonroids.shadows;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Decodes all frames up front into ARGB arrays in a static list, whose index is the handle the
 * other methods read.
 */
@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {
    static final class Gif {
        final List<int[]> frames = new ArrayList<>();
        int w, h, index;
    }

    static final List<Gif> HANDLES = new ArrayList<>(List.of(new Gif())); // 0 is no handle

    @Implementation
    protected static void __staticInitializer__() { // no LibraryLoader.loadLibrary()
    }

    @Implementation
    protected static long openFileDescriptor(FileDescriptor fd, long offset, boolean closeOriginal) throws IOException {
        FileInputStream in = new FileInputStream(fd);
        in.getChannel().position(offset);
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(in));
        Gif gif = new Gif();
        for (int i = 0; i < reader.getNumImages(true); i++) {
            BufferedImage frame = reader.read(i);
            gif.w = Math.max(gif.w, frame.getWidth());
            gif.h = Math.max(gif.h, frame.getHeight());
            gif.frames.add(frame.getRGB(0, 0, frame.getWidth(), frame.getHeight(), null, 0, frame.getWidth()));
        }
        HANDLES.add(gif);
        return HANDLES.size() - 1;
    }

    @Implementation
    protected static int getWidth(long p) {
        return HANDLES.get((int) p).w;
    }

    @Implementation
    protected static int getHeight(long p) {
        return HANDLES.get((int) p).h;
    }

    // draws the current frame, steps to the next, and returns the delay until it
    @Implementation
    protected static long renderFrame(long p, Bitmap bitmap) {
        Gif gif = HANDLES.get((int) p);
        bitmap.setPixels(gif.frames.get(gif.index), 0, gif.w, 0, 0, gif.w, gif.h);
        gif.index = (gif.index + 1) % gif.frames.size();
        // Always 100, whatever the GIF's own frame delays, unlike the native renderer, which
        // derives its result from them.
        return 100;
    }
}
