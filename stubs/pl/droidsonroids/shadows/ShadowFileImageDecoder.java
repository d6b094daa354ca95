// Stand-in for a part of the host that is missing: Robolectric's (legacy graphics) ImageDecoder shadow
// makes no decoder from a file descriptor, which ImageDecoder.createSource(ContentResolver, Uri) hands
// it on SDK 35, so this shadow reads the descriptor's bytes and decodes them as it decodes a byte array.
// Registered in src/test/resources/robolectric.properties.
package pl.droidsonroids.shadows;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

@Implements(ImageDecoder.class)
public class ShadowFileImageDecoder extends ShadowImageDecoder {
    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) throws IOException {
        byte[] data = new FileInputStream(fd).readAllBytes();
        return nCreate(data, 0, data.length, preferAnimation, src);
    }
}
