// Stand-in for the Android OpenCV SDK's loader, whose natives are Android-only:
// loads the desktop natives that org.openpnp:opencv bundles (Linux x86_64 and ARMv8).
package org.opencv.android;

public class OpenCVLoader {
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
