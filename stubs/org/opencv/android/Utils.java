// Stand-in for the Android OpenCV SDK's Bitmap <-> Mat conversion, in Java: ARGB_8888 <-> CV_8UC4 RGBA.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

import java.nio.ByteBuffer;

public class Utils {
    // an ARGB int turned left by a byte is RGBA, in a ByteBuffer's big-endian order
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] argb = new int[w * h];
        bmp.getPixels(argb, 0, w, 0, 0, w, h);
        ByteBuffer rgba = ByteBuffer.allocate(argb.length * 4);
        for (int pixel : argb) rgba.putInt(Integer.rotateLeft(pixel, 8));
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, rgba.array());
    }

    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int w = mat.cols(), h = mat.rows();
        byte[] rgba = new byte[w * h * 4];
        mat.get(0, 0, rgba);
        int[] argb = new int[w * h];
        ByteBuffer.wrap(rgba).asIntBuffer().get(argb);
        for (int i = 0; i < argb.length; i++) argb[i] = Integer.rotateRight(argb[i], 8);
        bmp.setPixels(argb, 0, w, 0, 0, w, h);
    }
}
