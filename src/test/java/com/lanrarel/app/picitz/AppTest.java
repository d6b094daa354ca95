/*
 * Drives the app through Robolectric as a user would. launch fills the size fields and taps pick.
 * align sends a generated photo back as the chooser's answer, then builds the ai_result that
 * MainActivity started and waits for it. Each test then works ai_result's actions and checks crops
 * in its external cache folder and saves in DCIM. crops and action read the result field, so align
 * must run before them; one test calls ai.getFacealign directly.
 */
package com.lanrarel.app.picitz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ArgbEvaluator;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.leinardi.android.speeddial.FabWithLabelView;
import com.leinardi.android.speeddial.SpeedDialView;
import com.yarolegovich.discretescrollview.DiscreteScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.*;
import org.opencv.core.Point;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private MainActivity main;
    private ai_result result;
    /**
     * saveToDcim names this folder after the app label, so the tests expect that label to be Face
     * Align.
     */
    private final File dcim = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Face Align");

    private void launch(String width) {
        main = Robolectric.setupActivity(MainActivity.class);
        ((EditText) main.findViewById(R.id.width)).setText(width);
        ((EditText) main.findViewById(R.id.height)).setText("160");
        // With an empty width, readSize toasts and no chooser is started.
        main.findViewById(R.id.pick).performClick();
    }

    // As a user: size 120 x 160, pick a photo of `faces` astronauts in a row (grey for 0, empty for -1), wait for ai_result
    private void align(int faces, boolean dnn) throws Exception {
        // Each astronaut gets a 256-pixel column; with 0 or -1 faces the photo is a single 256 x
        // 256 grey square.
        Bitmap photo = Bitmap.createBitmap(256 * Math.max(1, faces), 256, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        for (int i = 0; i < faces; i++) new Canvas(photo).drawBitmap(BitmapFactory.decodeStream(getClass().getResourceAsStream("/astronaut.jpg")), 256 * i, 0, null);
        launch("120");
        File file = new File(main.getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(file);
        // For -1 nothing is written, leaving an empty file that holds no image.
        if (faces >= 0) photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        // The click checks the DNN box, as the first test confirms through the DNN extra.
        if (dnn) main.findViewById(R.id.dnn).performClick();
        // Answers the chooser request with the file's URI, so onActivityResult starts ai_result.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, MainActivity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        result = Robolectric.buildActivity(ai_result.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Polls up to 1000 times at 20 ms, about 20 s, idling the main looper each time, until the
        // GifImview spinner hides or ai_result finishes.
        for (int i = 0; i < 1000 && result.findViewById(R.id.GifImview).getVisibility() == View.VISIBLE && !result.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private File[] crops() {
        return new File(result.getExternalCacheDir(), "cachefolder").listFiles();
    }

    private static Bitmap decode(File file) {
        return BitmapFactory.decodeFile(file.getPath());
    }

    private void action(int id) {
        ((FabWithLabelView) result.findViewById(id)).getFab().performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File saved() {
        assertEquals(1, dcim.list().length);
        return dcim.listFiles()[0];
    }

    private static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    /**
     * Compares by luminance within 0.1, so JPEG losses don't fail pixel checks.
     */
    private static boolean close(int expected, int actual) {
        return Math.abs(Color.luminance(expected) - Color.luminance(actual)) < 0.1;
    }

    @Test
    public void startRefusesAMissingSizeAndHandsTheChoicesOn() throws Exception {
        launch("");
        assertEquals(main.getString(R.string.size_needed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        align(1, true);
        Intent started = result.getIntent();
        assertArrayEquals(new int[]{120, 160}, started.getIntArrayExtra("Dimensions"));
        assertTrue(started.getBooleanExtra("DNN", false) && started.getStringExtra("Input").endsWith("photo.jpg"));
    }

    @Test
    public void everyFaceBecomesACropOfTheAskedSizeInBothModes() throws Exception {
        for (boolean dnn : new boolean[]{false, true}) {
            align(2, dnn);
            // Two astronauts give two crops, each at the asked 120 x 160, in Haar and DNN mode
            // alike.
            assertEquals(2, crops().length);
            for (File crop : crops()) assertEquals("120x160", size(decode(crop)));
            assertEquals("Face Aligned Successfully", ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, result.findViewById(R.id.picker).getVisibility());
            assertEquals(View.VISIBLE, result.findViewById(R.id.speedDial).getVisibility());
            assertEquals(View.GONE, result.findViewById(R.id.GifImview).getVisibility());
        }
    }

    @Test
    public void noFaceOrNoImageHandsThePhotoBackForAManualCrop() throws Exception {
        // 0 gives a grey photo with no face and -1 an empty file; both must end ai_result with the
        // failure toast and no crops.
        for (int faces : new int[]{0, -1}) {
            align(faces, false);
            assertEquals("A.I failed to recognize any face, Crop manually", ShadowToast.getTextOfLatestToast());
            assertEquals(0, crops().length);
            assertTrue(result.isFinishing());
            // Robolectric does not deliver the result itself, so it is handed to MainActivity,
            // which starts crop_alt with the same URI.
            shadowOf(main).receiveResult(result.getIntent(), shadowOf(result).getResultCode(), shadowOf(result).getResultIntent());
            Intent manual = shadowOf(main).getNextStartedActivity();
            assertEquals(crop_alt.class.getName(), manual.getComponent().getClassName());
            assertEquals(result.getIntent().getStringExtra("Input"), manual.getData().toString());
            // crop_alt finishes only on the empty file, where loadBitmap throws.
            assertEquals(faces < 0, Robolectric.buildActivity(crop_alt.class, manual).setup().get().isFinishing());
        }
    }

    @Test
    public void browsingTintsTheCropsAndEachActionTakesTheOneInTheMiddle() throws Exception {
        align(2, false);
        DiscreteScrollView picker = result.findViewById(R.id.picker);
        SpeedDialView speedDial = result.findViewById(R.id.speedDial);
        action(R.id.save);
        byte[] first = Files.readAllBytes(saved().toPath());
        assertTrue(Arrays.equals(first, Files.readAllBytes(crops()[0].toPath())) || Arrays.equals(first, Files.readAllBytes(crops()[1].toPath())));
        // Deleted so that saved() again finds exactly one file.
        saved().delete();

        ImageAdapter.ViewHolder leaving = (ImageAdapter.ViewHolder) picker.findViewHolderForAdapterPosition(1);
        // Items are as wide as the picker, so a quarter-width scroll leaves the current item a
        // quarter width left of centre and the stub's onScrolled reports 0.25 moved.
        picker.scrollBy(picker.getWidth() / 4, 0);
        ImageAdapter.ViewHolder arriving = (ImageAdapter.ViewHolder) picker.findViewHolderForAdapterPosition(2);
        int dark = result.getColor(R.color.colorPrimaryDark);
        // At 0.25 the leaving crop is tinted a quarter of the way to dark, and the arriving one a
        // quarter of the way from dark to clear.
        assertEquals(tint(0, dark), leaving.image.getColorFilter());
        assertEquals(tint(dark, 0), arriving.image.getColorFilter());
        assertNotNull(speedDial.getAnimation());

        picker.smoothScrollBy(picker.getWidth() / 2, 0);
        // Two seconds lets the smooth scroll and the snap finish, so the arriving crop is centred
        // and untinted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(tint(0, 0), arriving.image.getColorFilter());
        action(R.id.save);
        // Another crop is now in the middle, so this save must differ from the first.
        assertFalse(Arrays.equals(first, Files.readAllBytes(saved().toPath())));
        assertEquals("Image saved", ShadowToast.getTextOfLatestToast());
    }

    private static PorterDuffColorFilter tint(int from, int to) {
        // ArgbEvaluator blends each channel a quarter of the way from `from` to `to`; SRC_ATOP
        // matches the filter ImageView.setColorFilter(int) makes.
        return new PorterDuffColorFilter((Integer) new ArgbEvaluator().evaluate(0.25f, from, to), PorterDuff.Mode.SRC_ATOP);
    }

    @Test
    public void addWhiteBordersSavesTheCropFramedInWhiteAndDiscardCloses() throws Exception {
        align(1, false);
        action(R.id.add_border);
        Robolectric.buildActivity(crop_result.class, shadowOf(result).getNextStartedActivity()).setup();
        Bitmap out = decode(saved());
        // A 120 x 160 crop plus a 6 px border on each side.
        assertEquals("132x172", size(out));
        // (2, 169) and (129, 3) lie in the border, and the crop's centre (60, 80) moves to (66,
        // 86).
        assertTrue(close(Color.WHITE, out.getPixel(2, 169)) && close(Color.WHITE, out.getPixel(129, 3)));
        assertTrue(close(decode(crops()[0]).getPixel(60, 80), out.getPixel(66, 86)));
        action(R.id.clear);
        assertTrue(result.isFinishing());
    }

    @Test
    public void refineCropSavesTheFramedPartAtTheCropsSize() throws Exception {
        align(1, false);
        action(R.id.recrop);
        crop_alt screen = Robolectric.buildActivity(crop_alt.class, shadowOf(result).getNextStartedActivity()).setup().get();
        // No frame has been dragged yet, so Crop only warns and nothing is saved.
        screen.findViewById(R.id.crop).performClick();
        assertEquals(screen.getString(R.string.frame_needed), ShadowToast.getTextOfLatestToast());
        assertFalse(dcim.exists() && dcim.list().length > 0);

        // a 60 x 80 frame dragged from the crop's (30, 40): saved (x, y) is the crop's (30 + x / 2, 40 + y / 2)
        crop_alt.FrameView view = screen.findViewById(R.id.image);
        float[] drag = {30, 40, 90, 60};
        // The drag is given in image pixels and mapped to view coordinates, so FrameView's inverse
        // mapping gets back (30, 40) and (90, 60).
        view.getImageMatrix().mapPoints(drag);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, drag[0], drag[1], 0));
        // Reaching 60 across beats 20 down, so the frame is 60 x 80, in the image's 3:4 ratio.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, drag[2], drag[3], 0));
        screen.findViewById(R.id.crop).performClick();
        Bitmap crop = decode(crops()[0]), out = decode(saved());
        assertEquals("120x160", size(out));
        assertTrue(close(crop.getPixel(60, 80), out.getPixel(60, 80)) && close(crop.getPixel(35, 45), out.getPixel(10, 10)));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theAdShowsOnceLoadedUnlessTheTrialFlagIsSet() throws Exception {
        // The ads stub loads on the next main-looper turn and logs show; with trial set in the
        // Values preferences, no show is expected.
        align(0, false);
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
        ShadowLog.clear();
        main.getSharedPreferences("Values", 0).edit().putBoolean("trial", true).commit();
        align(0, false);
        assertEquals(0, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    @Test
    public void aTiltedFaceComesOutLevel() throws Exception {
        // Loads OpenCV's native library for the direct calls below.
        assertTrue(org.opencv.android.OpenCVLoader.initDebug());
        Mat upright = Imgcodecs.imdecode(new MatOfByte(getClass().getResourceAsStream("/astronaut.jpg").readAllBytes()), Imgcodecs.IMREAD_COLOR);
        Mat tilted = new Mat(), turned = new Mat(), score = new Mat();
        Imgproc.warpAffine(upright, tilted, Imgproc.getRotationMatrix2D(new Point(128, 90), 20, 1), upright.size(), Imgproc.INTER_LINEAR, 1);
        // ai takes height before width, so this gives a 120 x 160 crop.
        Mat level = ai.getFacealign(upright.getNativeObjAddr(), 160, 120, true)[0];
        // Two images of equal size give a single score, their normalised correlation.
        Imgproc.matchTemplate(level, ai.getFacealign(tilted.getNativeObjAddr(), 160, 120, true)[0], score, Imgproc.TM_CCOEFF_NORMED);
        double aligned = score.get(0, 0)[0];
        // The level crop turned 20 degrees is the baseline: the crop of the tilted photo must beat
        // it by over 0.2, so any tilt left in that crop fails.
        Imgproc.warpAffine(level, turned, Imgproc.getRotationMatrix2D(new Point(60, 80), 20, 1), level.size());
        Imgproc.matchTemplate(level, turned, score, Imgproc.TM_CCOEFF_NORMED);
        assertTrue(aligned > 0.7 && aligned > score.get(0, 0)[0] + 0.2);
    }
}
