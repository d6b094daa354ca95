package com.lanrarel.app.picitz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.leinardi.android.speeddial.SpeedDialView;
import com.yarolegovich.discretescrollview.DiscreteScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private MainActivity main;
    private ai_result result;
    private final File dcim = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Face Align");

    private static Bitmap astronaut() throws Exception {
        return BitmapFactory.decodeStream(AppTest.class.getResourceAsStream("/astronaut.jpg"));
    }

    // A photo of `faces` astronauts side by side, or a plain gradient when 0
    private Uri photo(int faces) throws Exception {
        Bitmap face = astronaut(), photo = Bitmap.createBitmap(256 * Math.max(1, faces), 256, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        for (int x = 0; x < photo.getWidth(); x++) photo.setPixel(x, 0, Color.rgb(x % 256, 90, 160));
        for (int i = 0; i < faces; i++) canvas.drawBitmap(face, 256 * i, 0, null);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo" + faces + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return Uri.fromFile(file);
    }

    private MainActivity launch(String width, String height) {
        main = Robolectric.setupActivity(MainActivity.class);
        ((EditText) main.findViewById(R.id.width)).setText(width);
        ((EditText) main.findViewById(R.id.height)).setText(height);
        main.findViewById(R.id.pick).performClick();
        return main;
    }

    // As a user: size 120 x 160, pick the photo, wait for ai_result to finish aligning
    private ai_result align(int faces, boolean dnn) throws Exception {
        launch("120", "160");
        main.findViewById(R.id.dnn).performClick();
        if (!dnn) main.findViewById(R.id.dnn).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(pick, MainActivity.RESULT_OK, new Intent().setData(photo(faces)));
        result = Robolectric.buildActivity(ai_result.class, shadowOf(main).getNextStartedActivity()).setup().get();
        for (int i = 0; i < 600 && result.findViewById(R.id.GifImview).getVisibility() == View.VISIBLE && !result.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    private File[] crops() {
        return new File(result.getExternalCacheDir(), "cachefolder").listFiles();
    }

    private void action(int id) {
        ((SpeedDialView) result.findViewById(R.id.speedDial)).open();
        ((com.leinardi.android.speeddial.FabWithLabelView) result.findViewById(R.id.speedDial).findViewById(id)).getFab().performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File saved() {
        File[] files = dcim.listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void startRefusesAMissingSizeAndHandsTheChoicesOn() throws Exception {
        launch("", "160");
        assertEquals(main.getString(R.string.size_needed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        align(2, true);
        Intent started = result.getIntent();
        assertArrayEquals(new int[]{120, 160}, started.getIntArrayExtra("Dimensions"));
        assertTrue(started.getBooleanExtra("DNN", false));
        assertEquals(photo(2).toString(), started.getStringExtra("Input"));
    }

    @Test
    public void everyFaceBecomesACropOfTheAskedSizeInBothModes() throws Exception {
        for (boolean dnn : new boolean[]{false, true}) {
            align(2, dnn);
            assertEquals(2, crops().length);
            for (File crop : crops()) {
                Bitmap bitmap = BitmapFactory.decodeFile(crop.getPath());
                assertEquals(120, bitmap.getWidth());
                assertEquals(160, bitmap.getHeight());
            }
            assertEquals("Face Aligned Successfully", ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, result.findViewById(R.id.picker).getVisibility());
            assertEquals(View.VISIBLE, result.findViewById(R.id.speedDial).getVisibility());
            assertEquals(View.GONE, result.findViewById(R.id.GifImview).getVisibility());
        }
    }

    @Test
    public void noFaceHandsThePhotoBackForAManualCrop() throws Exception {
        align(0, false);
        assertEquals("A.I failed to recognize any face, Crop manually", ShadowToast.getTextOfLatestToast());
        assertEquals(0, crops().length);
        assertTrue(result.isFinishing());
        assertEquals(MainActivity.RESULT_OK, shadowOf(result).getResultCode());
        Intent back = shadowOf(result).getResultIntent();
        assertEquals(photo(0), back.getData());
        shadowOf(main).receiveResult(result.getIntent(), MainActivity.RESULT_OK, back);
        Intent manual = shadowOf(main).getNextStartedActivity();
        assertEquals(crop_alt.class.getName(), manual.getComponent().getClassName());
        assertEquals(photo(0), manual.getData());
    }

    @Test
    public void browsingTintsTheCropsAndEachActionTakesTheOneInTheMiddle() throws Exception {
        align(2, false);
        DiscreteScrollView picker = result.findViewById(R.id.picker);
        SpeedDialView speedDial = result.findViewById(R.id.speedDial);
        action(R.id.save);
        byte[] first = Files.readAllBytes(saved().toPath());
        assertTrue(Arrays.asList(crops()).stream().anyMatch(f -> { try { return Arrays.equals(first, Files.readAllBytes(f.toPath())); } catch (Exception e) { return false; } }));
        assertEquals("Image saved", ShadowToast.getTextOfLatestToast());
        saved().delete();

        speedDial.open();
        ImageAdapter.ViewHolder leaving = (ImageAdapter.ViewHolder) picker.findViewHolderForAdapterPosition(1);
        picker.scrollBy(picker.getWidth() / 4, 0);
        ImageAdapter.ViewHolder arriving = (ImageAdapter.ViewHolder) picker.findViewHolderForAdapterPosition(2);
        int dark = result.getColor(R.color.colorPrimaryDark);
        assertEquals(new android.graphics.PorterDuffColorFilter(blend(0, dark, 0.25f), android.graphics.PorterDuff.Mode.SRC_ATOP), leaving.image.getColorFilter());
        assertEquals(new android.graphics.PorterDuffColorFilter(blend(dark, 0, 0.25f), android.graphics.PorterDuff.Mode.SRC_ATOP), arriving.image.getColorFilter());
        assertFalse(speedDial.isOpen());
        assertNotNull(speedDial.getAnimation());

        picker.smoothScrollBy(picker.getWidth() / 2, 0);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(2, picker.getCurrentItem());
        assertEquals(new android.graphics.PorterDuffColorFilter(0, android.graphics.PorterDuff.Mode.SRC_ATOP), arriving.image.getColorFilter());
        action(R.id.save);
        assertFalse(Arrays.equals(first, Files.readAllBytes(saved().toPath())));
    }

    private static int blend(int from, int to, float f) {
        return (Integer) new android.animation.ArgbEvaluator().evaluate(f, from, to);
    }

    @Test
    public void aSaveThatFailsShowsWhy() throws Exception {
        align(1, false);
        File crop = crops()[0];
        crop.delete();
        action(R.id.save);
        assertEquals(crop.getPath() + " (No such file or directory)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void discardClosesTheResult() throws Exception {
        align(1, false);
        action(R.id.clear);
        assertTrue(result.isFinishing());
    }

    @Test
    public void addWhiteBordersSavesTheCropFramedInWhite() throws Exception {
        align(1, false);
        action(R.id.add_border);
        Intent intent = shadowOf(result).getNextStartedActivity();
        Robolectric.buildActivity(crop_result.class, intent).setup();
        Bitmap crop = BitmapFactory.decodeFile(crops()[0].getPath()), out = BitmapFactory.decodeFile(saved().getPath());
        assertEquals(120 + 12, out.getWidth());
        assertEquals(160 + 12, out.getHeight());
        assertEquals(Color.WHITE, out.getPixel(2, out.getHeight() - 3) | 0x0F0F0F);
        assertClose(crop.getPixel(60, 80), out.getPixel(66, 86));
        assertEquals("Image saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refineCropSavesTheFramedPartAtTheCropsSize() throws Exception {
        align(1, false);
        action(R.id.recrop);
        Intent intent = shadowOf(result).getNextStartedActivity();
        crop_alt screen = Robolectric.buildActivity(crop_alt.class, intent).setup().get();
        screen.findViewById(R.id.crop).performClick();
        assertEquals(screen.getString(R.string.frame_needed), ShadowToast.getTextOfLatestToast());
        assertFalse(dcim.exists() && dcim.list().length > 0);

        crop_alt.FrameView view = screen.findViewById(R.id.image);
        float[] from = {30, 40}, to = {90, 60};
        view.getImageMatrix().mapPoints(from);
        view.getImageMatrix().mapPoints(to);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, to[0], to[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to[0], to[1], 0));
        screen.findViewById(R.id.crop).performClick();
        Bitmap crop = BitmapFactory.decodeFile(crops()[0].getPath()), out = BitmapFactory.decodeFile(saved().getPath());
        assertEquals(120, out.getWidth());
        assertEquals(160, out.getHeight());
        // frame 60 x 80 from (30, 40): the saved pixel (x, y) is the crop's (30 + x / 2, 40 + y / 2)
        assertClose(crop.getPixel(60, 80), out.getPixel(60, 80));
        assertClose(crop.getPixel(35, 45), out.getPixel(10, 10));
        assertTrue(screen.isFinishing());
    }

    private static void assertClose(int expected, int actual) {
        assertTrue(Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual)) < 60);
    }

    @Test
    public void theAdShowsOnceLoadedUnlessTheTrialFlagIsSet() throws Exception {
        align(0, false);
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
        ShadowLog.clear();
        RuntimeEnvironment.getApplication().getSharedPreferences("Values", 0).edit().putBoolean("trial", true).commit();
        align(0, false);
        assertEquals(0, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    @Test
    public void aTiltedFaceComesOutLevel() throws Exception {
        // scaled up to 512 x 512: the Haar eye cascade needs the eyes larger than in the 256 photo
        Mat photo = Imgcodecs.imdecode(new MatOfByte(AppTest.class.getResourceAsStream("/astronaut.jpg").readAllBytes()), Imgcodecs.IMREAD_COLOR);
        Mat upright = new Mat(), tilted = new Mat(), turned = new Mat(), score = new Mat();
        Imgproc.resize(photo, upright, new Size(512, 512));
        Imgproc.warpAffine(upright, tilted, Imgproc.getRotationMatrix2D(new Point(256, 180), 20, 1), upright.size(), Imgproc.INTER_LINEAR, 1);
        for (boolean dnn : new boolean[]{false, true}) {
            Mat level = ai.getFacealign(upright.getNativeObjAddr(), 160, 120, dnn)[0];
            Mat straightened = ai.getFacealign(tilted.getNativeObjAddr(), 160, 120, dnn)[0];
            Imgproc.warpAffine(level, turned, Imgproc.getRotationMatrix2D(new Point(60, 80), 20, 1), level.size());
            Imgproc.matchTemplate(level, straightened, score, Imgproc.TM_CCOEFF_NORMED);
            double aligned = score.get(0, 0)[0];
            Imgproc.matchTemplate(level, turned, score, Imgproc.TM_CCOEFF_NORMED);
            System.out.println("aligned " + aligned + " turned " + score.get(0, 0)[0]);
            assertTrue(aligned > 0.65 && aligned > score.get(0, 0)[0] + 0.15);
        }
    }
}
