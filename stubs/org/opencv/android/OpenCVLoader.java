// Stand-in for the Android OpenCV SDK's loader: loads the desktop natives of org.openpnp:opencv.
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
