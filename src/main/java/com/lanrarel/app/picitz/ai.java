package com.lanrarel.app.picitz;

import org.opencv.core.*;
import org.opencv.dnn.Dnn;
import org.opencv.dnn.Net;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

// Finds the faces (Haar cascades, or the BlazeFace network) and crops each with its eyes level
public class ai {
    private static final float SCORE = 0.75f, NMS = 0.3f;
    private static final int SIDE = 256; // the network's input square
    private static CascadeClassifier faces, eyes;
    private static Net net;

    private record Face(Rect2d box, double angle) {} // the angle of the eyes' line, in degrees

    private static double angle(double x1, double y1, double x2, double y2) {
        return Math.toDegrees(x2 < x1 ? Math.atan2(y1 - y2, x1 - x2) : Math.atan2(y2 - y1, x2 - x1));
    }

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

    // One width x height BGR crop per face of the BGR photo at matAddr
    public static Mat[] getFacealign(long matAddr, int height, int width, boolean useDnn) {
        Mat img = new Borrowed(matAddr);
        List<Face> found = useDnn ? detectDnn(img) : detectHaar(img);
        Mat[] out = new Mat[found.size()];
        for (int i = 0; i < out.length; i++) out[i] = align(img, found.get(i), width, height);
        return out;
    }

    // Turns about the face centre by the eye angle, scales the face and a margin to fit, centres it
    private static Mat align(Mat img, Face f, int w, int h) {
        double side = Math.max(f.box().width, f.box().height) * 1.3;
        Point c = new Point(f.box().x + f.box().width / 2, f.box().y + f.box().height / 2);
        Mat m = Imgproc.getRotationMatrix2D(c, f.angle(), Math.min(w, h) / side);
        m.put(0, 2, m.get(0, 2)[0] + w / 2.0 - c.x);
        m.put(1, 2, m.get(1, 2)[0] + h / 2.0 - c.y);
        Mat dst = new Mat();
        Imgproc.warpAffine(img, dst, m, new Size(w, h), Imgproc.INTER_LINEAR, Core.BORDER_REPLICATE);
        return dst;
    }

    // The models are resources beside this class; OpenCV reads them from files
    private static String model(String name) {
        try (InputStream in = ai.class.getResourceAsStream(name)) {
            File file = new File(System.getProperty("java.io.tmpdir"), name);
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
        MatOfRect faceRects = new MatOfRect(), eyeRects = new MatOfRect();
        int minFace = Math.max(30, Math.min(img.cols(), img.rows()) / 10);
        faces.detectMultiScale(gray, faceRects, 1.1, 5, 0, new Size(minFace, minFace), new Size());
        List<Face> found = new ArrayList<>();
        for (Rect r : faceRects.toArray()) {
            // eyes in the upper 60% of the box
            int eye = Math.max(5, r.width / 8);
            eyes.detectMultiScale(gray.submat(new Rect(r.x, r.y, r.width, (int) (r.height * 0.6))), eyeRects, 1.05, 3, 0,
                    new Size(eye, eye), new Size(r.width / 2, r.width / 2));
            Rect left = null, right = null; // the largest eye in each half of the box
            for (Rect e : eyeRects.toArray()) {
                if (e.x + e.width / 2.0 < r.width / 2.0) {
                    if (left == null || e.area() > left.area()) left = e;
                } else if (right == null || e.area() > right.area()) right = e;
            }
            if (left == null && right == null) continue; // no eye: not a face
            // with one eye found, the eyes are taken as level
            found.add(new Face(new Rect2d(r.x, r.y, r.width, r.height), left == null || right == null ? 0
                    : angle(left.x + left.width / 2.0, left.y + left.height / 2.0, right.x + right.width / 2.0, right.y + right.height / 2.0)));
        }
        return found;
    }

    private static synchronized List<Face> detectDnn(Mat img) {
        if (net == null) {
            net = Dnn.readNetFromONNX(model("face_detection_back_256x256_barracuda.onnx"));
            net.enableFusion(false); // fusion trips an assertion in the pooling layer
        }
        // padded to a square, scaled to 256, RGB in [-1, 1], NHWC
        int side = Math.max(img.cols(), img.rows());
        Mat square = new Mat(), small = new Mat(), input = new Mat();
        Core.copyMakeBorder(img, square, 0, side - img.rows(), 0, side - img.cols(), Core.BORDER_CONSTANT, Scalar.all(0));
        Imgproc.resize(square, small, new Size(SIDE, SIDE), 0, 0, Imgproc.INTER_AREA);
        Imgproc.cvtColor(small, small, Imgproc.COLOR_BGR2RGB);
        small.convertTo(input, CvType.CV_32FC3, 1 / 127.5, -1.0);
        net.setInput(input.reshape(1, new int[]{1, SIDE, SIDE, 3}));
        List<Mat> outs = new ArrayList<>();
        net.forward(outs, List.of("Identity:0", "Identity_1:0", "Identity_2:0", "Identity_3:0"));
        // scores and regressors (box, then keypoints, eyes first): 16 x 16 cells x 2 anchors, 8 x 8 x 6
        List<Face> candidates = new ArrayList<>();
        MatOfFloat scores = new MatOfFloat();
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
                double ax = (cell % grid + 0.5) / grid, ay = (cell / grid + 0.5) / grid, bw = rg[k + 2] / SIDE, bh = rg[k + 3] / SIDE;
                candidates.add(new Face(new Rect2d((ax + rg[k] / SIDE - bw / 2) * side, (ay + rg[k + 1] / SIDE - bh / 2) * side, bw * side, bh * side),
                        angle(rg[k + 4], rg[k + 5], rg[k + 6], rg[k + 7])));
                scores.push_back(new MatOfFloat((float) score));
            }
        }
        List<Face> found = new ArrayList<>();
        if (candidates.isEmpty()) return found;
        MatOfInt keep = new MatOfInt();
        Dnn.NMSBoxes(new MatOfRect2d(candidates.stream().map(Face::box).toArray(Rect2d[]::new)), scores, SCORE, NMS, keep);
        for (int k : keep.toArray()) found.add(candidates.get(k));
        return found;
    }
}
