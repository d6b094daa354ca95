package com.lanrarel.app.picitz;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfRect;
import org.opencv.core.MatOfRect2d;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Rect2d;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.dnn.Dnn;
import org.opencv.dnn.Net;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Face detection (Haar cascades, or the BlazeFace network) and eye-level alignment of each face
public class ai {
    private static final float SCORE = 0.75f, NMS = 0.3f;
    private static final int SIDE = 256; // BlazeFace (back) input: a 256 x 256 RGB square
    private static CascadeClassifier faces, eyes;
    private static Net net;

    // eyeL has the smaller x in the image
    private record Face(Rect2d box, Point eyeL, Point eyeR) {}

    // Views the caller's Mat without owning it: a plain new Mat(addr) deletes it when finalized
    private static final class Borrowed extends Mat {
        Borrowed(long addr) {
            super(addr);
        }

        @SuppressWarnings({"deprecation", "removal"})
        @Override
        protected void finalize() {
        }
    }

    // One width x height BGR crop per face of the BGR photo at matAddr, rotated so the eyes are level
    public static Mat[] getFacealign(long matAddr, int height, int width, boolean useDnn) {
        Mat img = new Borrowed(matAddr);
        List<Face> found = useDnn ? detectDnn(img) : detectHaar(img);
        Mat[] out = new Mat[found.size()];
        for (int i = 0; i < out.length; i++) out[i] = align(img, found.get(i), width, height);
        return out;
    }

    // One warpAffine: turn about the face centre by the eye angle, scale a margin around the face
    // to the output, and move the face centre to the output's middle
    private static Mat align(Mat img, Face f, int w, int h) {
        double angle = Math.toDegrees(Math.atan2(f.eyeR().y - f.eyeL().y, f.eyeR().x - f.eyeL().x));
        double side = Math.max(f.box().width, f.box().height) * 1.3;
        double regionW = w >= h ? side * w / h : side;
        Point c = new Point(f.box().x + f.box().width / 2, f.box().y + f.box().height / 2);
        Mat m = Imgproc.getRotationMatrix2D(c, angle, w / regionW);
        m.put(0, 2, m.get(0, 2)[0] + w / 2.0 - c.x);
        m.put(1, 2, m.get(1, 2)[0] + h / 2.0 - c.y);
        Mat dst = new Mat();
        Imgproc.warpAffine(img, dst, m, new Size(w, h), Imgproc.INTER_LINEAR, Core.BORDER_REPLICATE);
        return dst;
    }

    // The models are resources beside this class; OpenCV reads them from files
    private static String model(String name) {
        try (InputStream in = ai.class.getResourceAsStream(name)) {
            File file = File.createTempFile("model", name);
            file.deleteOnExit();
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return file.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static synchronized List<Face> detectHaar(Mat img) {
        if (faces == null) {
            faces = new CascadeClassifier(model("haarcascade_frontalface_default.xml"));
            eyes = new CascadeClassifier(model("haarcascade_eye.xml"));
        }
        Mat gray = new Mat();
        Imgproc.cvtColor(img, gray, Imgproc.COLOR_BGR2GRAY);
        Imgproc.equalizeHist(gray, gray);
        MatOfRect faceRects = new MatOfRect();
        int minFace = Math.max(30, Math.min(img.cols(), img.rows()) / 10);
        faces.detectMultiScale(gray, faceRects, 1.1, 5, 0, new Size(minFace, minFace), new Size());
        List<Face> found = new ArrayList<>();
        for (Rect r : faceRects.toArray()) {
            // eyes in the upper 60% of the box (a tilted face's eyes reach below the half line)
            MatOfRect eyeRects = new MatOfRect();
            int eye = Math.max(5, r.width / 8);
            eyes.detectMultiScale(gray.submat(new Rect(r.x, r.y, r.width, (int) (r.height * 0.6))), eyeRects, 1.05, 3, 0,
                    new Size(eye, eye), new Size(r.width / 2, r.width / 2));
            Rect left = null, right = null; // the largest eye in each half of the box
            for (Rect e : eyeRects.toArray()) {
                if (e.x + e.width / 2.0 < r.width / 2.0) {
                    if (left == null || e.area() > left.area()) left = e;
                } else if (right == null || e.area() > right.area()) right = e;
            }
            if (left == null && right == null) continue; // a face without eyes is a false positive
            boolean both = left != null && right != null; // else: eyes where a level face has them
            Point l = both ? new Point(r.x + left.x + left.width / 2.0, r.y + left.y + left.height / 2.0)
                    : new Point(r.x + 0.3 * r.width, r.y + 0.38 * r.height);
            Point rr = both ? new Point(r.x + right.x + right.width / 2.0, r.y + right.y + right.height / 2.0)
                    : new Point(r.x + 0.7 * r.width, r.y + 0.38 * r.height);
            found.add(new Face(new Rect2d(r.x, r.y, r.width, r.height), l, rr));
        }
        return found;
    }

    private static synchronized List<Face> detectDnn(Mat img) {
        if (net == null) {
            net = Dnn.readNetFromONNX(model("face_detection_back_256x256_barracuda.onnx"));
            net.enableFusion(false); // fusion trips an assertion in the pooling layer
        }
        // padded right and bottom to a square, scaled to 256, RGB in [-1, 1], NHWC
        int side = Math.max(img.cols(), img.rows());
        Mat square = new Mat(), small = new Mat(), input = new Mat();
        Core.copyMakeBorder(img, square, 0, side - img.rows(), 0, side - img.cols(), Core.BORDER_CONSTANT, Scalar.all(0));
        Imgproc.resize(square, small, new Size(SIDE, SIDE), 0, 0, Imgproc.INTER_AREA);
        Imgproc.cvtColor(small, small, Imgproc.COLOR_BGR2RGB);
        small.convertTo(input, CvType.CV_32FC3, 1 / 127.5, -1.0);
        net.setInput(input.reshape(1, new int[]{1, SIDE, SIDE, 3}));
        List<Mat> outs = new ArrayList<>();
        net.forward(outs, Arrays.asList("Identity:0", "Identity_1:0", "Identity_2:0", "Identity_3:0"));
        // scores 512 and 384, regressors 512 x 16 and 384 x 16: 16 x 16 cells x 2 anchors, 8 x 8 cells x 6
        List<Rect2d> boxes = new ArrayList<>();
        List<Float> scores = new ArrayList<>();
        List<Point[]> eyePoints = new ArrayList<>();
        int[][] layers = {{16, 2}, {8, 6}};
        for (int layer = 0; layer < 2; layer++) {
            int grid = layers[layer][0], anchors = layers[layer][1], n = grid * grid * anchors;
            float[] sc = new float[n], rg = new float[n * 16];
            outs.get(layer).reshape(1, 1).get(0, 0, sc);
            outs.get(layer + 2).reshape(1, 1).get(0, 0, rg);
            for (int i = 0; i < n; i++) {
                double score = 1 / (1 + Math.exp(-sc[i]));
                if (score < SCORE) continue;
                int cell = i / anchors, k = i * 16;
                double ax = (cell % grid + 0.5) / grid, ay = (cell / grid + 0.5) / grid;
                double cx = ax + rg[k] / SIDE, cy = ay + rg[k + 1] / SIDE, bw = rg[k + 2] / SIDE, bh = rg[k + 3] / SIDE;
                boxes.add(new Rect2d((cx - bw / 2) * side, (cy - bh / 2) * side, bw * side, bh * side));
                scores.add((float) score);
                // keypoints 0 and 1 are the eyes
                eyePoints.add(new Point[]{new Point((ax + rg[k + 4] / SIDE) * side, (ay + rg[k + 5] / SIDE) * side),
                        new Point((ax + rg[k + 6] / SIDE) * side, (ay + rg[k + 7] / SIDE) * side)});
            }
        }
        List<Face> found = new ArrayList<>();
        if (boxes.isEmpty()) return found;
        MatOfInt keep = new MatOfInt();
        MatOfFloat scoreMat = new MatOfFloat();
        scoreMat.fromList(scores);
        Dnn.NMSBoxes(new MatOfRect2d(boxes.toArray(new Rect2d[0])), scoreMat, SCORE, NMS, keep);
        for (int k : keep.toArray()) {
            Point[] e = eyePoints.get(k);
            boolean ordered = e[0].x <= e[1].x;
            found.add(new Face(boxes.get(k), ordered ? e[0] : e[1], ordered ? e[1] : e[0]));
        }
        return found;
    }
}
