/*
 * Shows the faces cut and aligned from one picture and lets the user act on each crop. onCreate
 * reads the image URI, size and DNN flag from the launching intent and starts recognizeAsync,
 * which decodes the picture off the main thread, turns it into a BGR Mat, passes it with the size
 * to ai.getFacealign and hands the returned Mats back through AsyncResponse. processFinish either
 * returns the original URI with RESULT_OK when nothing came back, or writes each Mat as a JPEG
 * into a cache folder, collects the file URIs in crops and shows them in a looping
 * DiscreteScrollView. The speed dial built afterwards saves, borders or re-crops whichever crop is
 * centered, and scrolling tints the items and bounces the dial.
 */
package com.lanrarel.app.picitz;

import android.animation.ArgbEvaluator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.github.ybq.android.spinkit.style.FadingCircle;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;
import com.shashank.sony.fancytoastlib.FancyToast;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.InfiniteScrollAdapter;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Listens to its own picker: onScroll blends overlay colors while an item moves, and
 * onCurrentItemChanged clears the tint on the item that settles.
 */
public class ai_result extends MainActivity implements DiscreteScrollView.ScrollListener<ImageAdapter.ViewHolder>,
        DiscreteScrollView.OnItemChangedListener<ImageAdapter.ViewHolder>{
    //VARIABLES
    private InterstitialAd mInterstitialAd;
    /**
     * Assigned only in processFinish; it stays null on the no-face path, where the activity
     * finishes instead.
     */
    private InfiniteScrollAdapter infiniteAdapter;
    private ArgbEvaluator evaluator;
    /**
     * Tint for items moving away from center, taken from colorPrimaryDark.
     */
    private int overlayColor;
    /**
     * Tint for the centered item, taken from colorTransparent, so the centered crop shows
     * unshaded.
     */
    private int currentOverlayColor;
    private Uri input_uri;
    /**
     * Read from the "trial" preference; when true the interstitial is still requested but no
     * listener shows it.
     */
    private boolean strail;
    private SpeedDialView speedDialView;
    private Context context;
    /**
     * File URIs of the saved crops, in the order the Mats were returned; the speed dial actions
     * index it by real adapter position.
     */
    private ArrayList<Uri> crops;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ai_result);
        context = this;
        crops = new ArrayList<>();
        evaluator = new ArgbEvaluator();
        speedDialView = findViewById(R.id.speedDial);

        currentOverlayColor = ContextCompat.getColor(this, R.color.colorTransparent);
        overlayColor = ContextCompat.getColor(this, R.color.colorPrimaryDark);
        //*********OpenCV****
       if (!OpenCVLoader.initDebug()) Log.e("TEST OpenCV", "Cannot connect to OpenCV Manager!");
       //______________ADVERTISEMENTS___________________
        strail = getSharedPreferences("Values", MODE_PRIVATE).getBoolean("trial", false);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // The ad request is made whatever the trial flag; only showing it depends on strail below.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        MobileAds.initialize(this, initializationStatus -> {

        });

        if (strail) {
            // Do nothing
        } else {
            // Shows the interstitial as soon as it finishes loading, so a non-trial user sees it
            // over this screen.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    mInterstitialAd.show();
                }
            });
        }
        //__________________________________________________
        //USING INTENT
        String input = getIntent().getStringExtra("Input");
        // Dimensions arrives as [width, height]: index 1 goes to the height parameter and index 0
        // to width, so {300, 400} gives width 300 and height 400.
        int [] dimensions = getIntent().getIntArrayExtra("Dimensions");
        // Defaults to false when the extra is absent.
        boolean use_dnn = getIntent().getBooleanExtra("DNN",false);
        input_uri = Uri.parse(input);
        // The callback runs from onPostExecute on the main thread, so it may touch views; it is
        // not called at all if the activity is finishing or destroyed by then.
        new recognizeAsync(this,dimensions[1],dimensions[0],use_dnn, new recognizeAsync.AsyncResponse() {
            public void processFinish(Mat [] result) {
                // getExternalCacheDir can return null when that storage is unavailable, in which
                // case requireNonNull throws here.
                File cachefolder = new File(Objects.requireNonNull(getExternalCacheDir()).getAbsolutePath(),"cachefolder");
                // Null (photo not decoded) or empty means no face was found. The caller gets RESULT_OK
                // with the original URI so it can fall back to manual cropping.
                if(result == null || result.length == 0)
                {
                    FancyToast.makeText(context,"A.I failed to recognize any face, Crop manually",
                            FancyToast.LENGTH_LONG,FancyToast.ERROR,false).show();
                    try {
                        // Empties the folder so files from an earlier run are not left behind,
                        // even though nothing new is written on this path.
                        if (!cachefolder.exists())
                        {
                            cachefolder.mkdirs();
                        }
                        else
                        {
                            for(File f : cachefolder.listFiles())
                            {
                                if (f.exists())
                                {
                                    f.delete();
                                }
                            }
                        }
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setDataAndType(input_uri, "image/");
                        setResult(RESULT_OK, intent);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    // Same clearing as the failure path, so cachefolder ends up holding only this
                    // run's crops.
                    if (!cachefolder.exists())
                    {
                        cachefolder.mkdirs();
                    }else
                    {
                        for(File f : cachefolder.listFiles())
                        {
                            if (f.exists())
                            {
                                f.delete();
                            }
                        }
                    }
                // Each Mat becomes a JPEG named temp_<uuid>.jpg and its file URI is appended to
                // crops in result order; the Mat is released once written, since its native memory
                // is not freed by garbage collection.
                for (Mat buffmat : result)
                {
                    Bitmap bitmap = convertMat2Bitmap(buffmat);
                    String file_name="temp_"+ UUID.randomUUID().toString();
                    File file = new File(cachefolder, "/"+file_name+".jpg");
                    saveImage(bitmap,file);
                    Uri imageUri  = Uri.fromFile(file);
                    crops.add(imageUri);
                    buffmat.release();
                }
                    //Display and Setup AI result
                    DiscreteScrollView picker = findViewById(R.id.picker);
                    // The picker stays hidden until there are crops to show.
                    picker.setVisibility(View.VISIBLE);
                    picker.setSlideOnFling(true);
                    picker.setOverScrollEnabled(true);
                    // The infinite adapter repeats the list, so view positions are not indexes
                    // into crops. Every speed dial action maps back with getRealCurrentPosition.
                    infiniteAdapter = InfiniteScrollAdapter.wrap(new ImageAdapter(crops));
                    picker.setAdapter(infiniteAdapter);
                    picker.addOnItemChangedListener(ai_result.this);
                    picker.addScrollListener(ai_result.this);
                    picker.addOnItemChangedListener(ai_result.this);
                    picker.scrollToPosition(1);
                    picker.setItemTransitionTimeMillis(100);
                    // Items away from center shrink to 80% of their size.
                    picker.setItemTransformer(new ScaleTransformer.Builder()
                            .setMinScale(0.8f)
                            .build());
                    // The speed dial is built only after the adapter exists, because its actions
                    // index crops through infiniteAdapter, which is null until now.
                    setup_speedview();
                    speedDialView.setVisibility(View.VISIBLE);
                    FancyToast.makeText(context,"Face Aligned Successfully",FancyToast.LENGTH_LONG,FancyToast.SUCCESS,false).show();

                }
            }
        }).execute(input_uri);
    }
    //__________SET UP OPTIONS TABLE_________________________________
    private void setup_speedview()
    {
        // Four actions are added; each id is matched in the selection listener below, so a new
        // item needs both an action item and a case there.
        SpeedDialActionItem recrop = new SpeedDialActionItem.Builder(R.id.recrop,R.drawable.ic_baseline_crop_rotate_24)
                .setFabSize(FloatingActionButton.SIZE_NORMAL)
                .setLabel("Refine Crop")
                .create();
        speedDialView.addActionItem(recrop);
        SpeedDialActionItem border = new SpeedDialActionItem.Builder(R.id.add_border,R.drawable.ic_baseline_border_outer_24)
                .setFabSize(FloatingActionButton.SIZE_NORMAL)
                .setLabel("Add White Borders")
                .create();
        speedDialView.addActionItem(border);
        SpeedDialActionItem save = new SpeedDialActionItem.Builder(R.id.save,R.drawable.ic_baseline_save_24)
                .setFabSize(FloatingActionButton.SIZE_NORMAL)
                .setLabel("Save")
                .create();
        speedDialView.addActionItem(save);
        SpeedDialActionItem clear = new SpeedDialActionItem.Builder(R.id.clear,R.drawable.ic_clear_black_24dp)
                .setFabSize(FloatingActionButton.SIZE_NORMAL)
                .setLabel("Discard")
                .create();
        speedDialView.addActionItem(clear);
        speedDialView.setOnChangeListener(new SpeedDialView.OnChangeListener() {
            @Override
            public boolean onMainActionSelected() {
                return false;
            }

            @Override
            public void onToggleChanged(boolean isOpen) {

            }
        });
        // Each crop action reads getRealCurrentPosition at tap time, so it applies to whichever
        // crop is centered then; returning false lets the dial close after the action.
        speedDialView.setOnActionSelectedListener(speedDialActionItem -> {
            switch (speedDialActionItem.getId()) {
                // Discard leaves through normal back navigation without writing anything.
                case R.id.clear:
                    onBackPressed();
                    break;

                case R.id.save:
                    int position = infiniteAdapter.getRealCurrentPosition();
                    Uri  selected_uri = crops.get(position);
                    // Errors from the copy, such as a failed open of source or destination, are
                    // logged and shown as a toast instead of ending the activity.
                    try {
                        copyFileToPictures(selected_uri);
                    }catch (Exception e)
                    {
                        Log.e(e.getClass().getName(), e.getMessage(), e.getCause());
                        FancyToast.makeText(context, e.getMessage(), FancyToast.LENGTH_LONG, FancyToast.ERROR, true).show();
                    }
                    break;
                case R.id.add_border:
                        int pos = infiniteAdapter.getRealCurrentPosition();
                        Uri temp_uri = crops.get(pos);
                        // Hands the centered crop's file URI to crop_result.startWithUri.
                        crop_result.startWithUri(context,temp_uri);
                    break;
                case R.id.recrop:
                    Log.d("TAG","Recroping....");
                    int position1 = infiniteAdapter.getRealCurrentPosition();
                    Uri temp_uri1 = crops.get(position1);
                    // Hands the centered crop's file URI to crop_alt.startWithUri.
                    crop_alt.startWithUri(context, temp_uri1);
                    break;
            }
            return false;
        });
    }
    //____________SAVING SELECTED IMAGE TO DCIM KEEPING ITS IMAGE FORMAT_______________
    private void copyFileToPictures(Uri uri) throws Exception {
        //CREATING REQUIRED FILE INSTANCE IN DCIM DIRECTORY
        String path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM).getAbsolutePath();
        // Saves into a DCIM subfolder named after the app's label; if it cannot be created only a
        // log line is written, and opening the destination below then throws.
        File dir = new File(path, this.getApplicationInfo().loadLabel(getPackageManager()).toString());
        if (!dir.exists() && !dir.mkdir()) {
            Log.e("TAG", "Cannot create directory: " + dir);
        }

        //DESTINATION FORMAT GENERATOR(retaining previous format)
        String dest_extension;
        String image_name;
        // requireNonNull throws if the URI has no path segments.
        String last_segment = Objects.requireNonNull(uri.getLastPathSegment());
        // A dot anywhere in the last segment counts as an extension, and
        // FilenameUtils.getExtension takes the text after the last dot: temp_<uuid>.jpg becomes
        // <AppLabel>_<millis>.jpg, while a segment without a dot also gets .jpg.
        if(last_segment.contains(".")) {
            /*
             *FORMAT: AppName_TimeStampInMilliseconds.format
             * */
            dest_extension = String.format("%d.%s", Calendar.getInstance().getTimeInMillis(), FilenameUtils.getExtension(uri.getLastPathSegment()));
            image_name = getApplicationInfo().loadLabel(getPackageManager()).toString() +"_"+ dest_extension;
        }else{
            /*
             *FORMAT: AppName_TimeStampInMilliseconds.jpg(preset)
             * */
            dest_extension = String.format("%d.%s", Calendar.getInstance().getTimeInMillis(), "jpg");
            image_name = getApplicationInfo().loadLabel(getPackageManager()).toString() +"_"+ dest_extension;
        }
        //___________________________________________________________________________
        File dest_file = new File(dir, image_name);
        // The crop URIs are file URIs, so their path is read as a plain filesystem path.
        File source_file = new File(Objects.requireNonNull(uri.getPath()));
        // Only a toast is shown here; opening the missing file below then throws, and the save
        // action's catch reports it.
        if (!(source_file.exists())) {
            FancyToast.makeText(context, "Source image not found!", FancyToast.LENGTH_LONG, FancyToast.ERROR, false).show();
        }
        //______SAVING___________________________________________
        try (FileInputStream inStream = new FileInputStream(source_file);
             FileOutputStream outStream = new FileOutputStream(dest_file)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
        // Reached only if the copy did not throw.
        FancyToast.makeText(context, "Image saved", FancyToast.LENGTH_LONG, FancyToast.SUCCESS, false).show();
    }

    //__________________Scrolling Colors_______________________
    @Override
    public void onScroll(float scrollPosition, int currentPosition, int newPosition, ImageAdapter.ViewHolder currentHolder, ImageAdapter.ViewHolder newCurrent) {
        // When either holder is null no color or animation is applied.
        if (currentHolder != null && newCurrent != null) {
            // scrollPosition is signed by direction, so its magnitude is used: 0 leaves the
            // current item transparent and the incoming one dark, 1 reverses them, and 0.5 gives
            // each an even blend.
            float positionOffset = Math.abs(scrollPosition);
            currentHolder.setOverlayColor(interpolate(positionOffset, currentOverlayColor, overlayColor));
            newCurrent.setOverlayColor(interpolate(positionOffset, overlayColor, currentOverlayColor));
            //To animate speed view
            animateButton();
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onCurrentItemChanged(@Nullable ImageAdapter.ViewHolder viewHolder, int adapterPosition) {
        // Null when no item is centered; otherwise the settled item gets the transparent tint.
        if (viewHolder!= null){
            viewHolder.setOverlayColor(currentOverlayColor);
        }
    }
    /**
     * ArgbEvaluator blends alpha, red, green and blue separately by fraction and returns a boxed
     * Integer, hence the cast.
     */
    private int interpolate(float fraction, int startValue, int endValue) {
        return (Integer) evaluator.evaluate(fraction, startValue, endValue);
    }
    // __________________FACE RECOGNITION+++++++++++++++++_______
    private static class recognizeAsync extends AsyncTask<Uri, Void, Mat[]> {
        private static final String TAG = "ai_result";
        /**
         * Held weakly so the running task does not keep a closed activity in memory; every
         * callback checks it before touching views.
         */
        private final WeakReference<Activity> weakActivity;
        /**
         * Created in onPreExecute and dismissed in onPostExecute; stays null if onPreExecute
         * returned early.
         */
        private ProgressDialog dialog;
        private AsyncResponse delegate;
        private GifDrawable gifDrawable;
        private int height;
        private int width;
        private boolean use_DNN;
        /**
         * Set in doInBackground from the decoded image.
         */
        private Bitmap bitmap;

        /**
         * Argument order is height then width; onCreate passes dimensions[1] then dimensions[0].
         */
        private recognizeAsync(Activity activity,int height,int width,boolean use_DNN, AsyncResponse delegate)
        {
            this.weakActivity = new WeakReference<>(activity);
            this.delegate = delegate;
            this.width = width;
            this.height = height;
            this.use_DNN = use_DNN;
        }

        /**
         * Single callback through which the aligned Mats, or null, reach the activity.
         */
        private interface AsyncResponse {
            void processFinish (Mat [] outputmat);
        }
        //convert bitmap to OpenCV mat
        private Mat convertBitmap2Mat(Bitmap bitmap) {
            // Utils.bitmapToMat fills a 4-channel RGBA Mat; the copy gives a mutable ARGB_8888
            // bitmap, a config bitmapToMat accepts, whatever config the decoder produced.
            Mat matImage = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC4);
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            Utils.bitmapToMat(bitmap, matImage);
            Mat jpgMat = new Mat(bitmap.getHeight(),bitmap.getWidth(),CvType.CV_8UC3);
            // Drops alpha and reorders to 3-channel BGR, OpenCV's usual order, then frees the RGBA
            // Mat; the caller owns and must release the returned Mat.
            Imgproc.cvtColor(matImage,jpgMat,Imgproc.COLOR_RGB2BGR,3);
            matImage.release();
            return jpgMat;
        }
        @Override
        protected void onPreExecute() {
            final Activity activity = weakActivity.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            // Spinner and message text share colorAccent.
            FadingCircle fadingCircle = new FadingCircle();
            fadingCircle.setColor(activity.getResources().getColor(R.color.colorAccent));

            SpannableString spannableString = new SpannableString("CROPPING \n\t ALIGNING...");
            spannableString.setSpan(new RelativeSizeSpan(1.5f),0,spannableString.length(),0);
            spannableString.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.colorAccent)),0,spannableString.length(),0);
            StyleSpan spanBold = new StyleSpan(android.graphics.Typeface.BOLD);
            // Bold covers the first 8 characters, which spell CROPPING.
            spannableString.setSpan(spanBold,0,8 ,Spanned.SPAN_INTERMEDIATE);

            dialog = new ProgressDialog(activity);
            dialog.setIndeterminateDrawable(fadingCircle);
            dialog.setTitle(null);
            dialog.setMessage(spannableString);
            dialog.setCancelable(false);
            // Anchors the dialog at the bottom of the window, raised 20 pixels by lp.y.
            Objects.requireNonNull(dialog.getWindow()).setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.y = 20;
            dialog.getWindow().setAttributes(lp);
            dialog.show();

            GifImageView gifview = activity.findViewById(R.id.GifImview);
            // Expects the GifImview view to hold a GifDrawable; reset restarts it from its first
            // frame.
            gifDrawable = (GifDrawable)gifview.getDrawable();
            gifDrawable.reset();
            gifDrawable.start();
            super.onPreExecute();
        }

        @Override
        protected Mat[] doInBackground(Uri... uri) {
            // Null here, as on a decode failure, means processFinish sees no result.
            final Activity activity = weakActivity.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return null;
            }
            Uri  primer_img = uri[0];
            try {
                ImageDecoder.Source source;
                // ImageDecoder is used from Android P on; older versions fall back to
                // MediaStore.Images.Media.getBitmap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    source = ImageDecoder.createSource(activity.getContentResolver(), primer_img);
                    bitmap = ImageDecoder.decodeBitmap(source);
                }
                else {
                    bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), primer_img);
                }
            } catch(IOException e) {
                e.printStackTrace();
                return null;
            }
            Mat mat = convertBitmap2Mat(bitmap);
            //Running Native Cpp processings
            Mat [] mats;
            long startTS = System.currentTimeMillis();
            // Passes the native address of mat with the requested height, width and DNN flag to
            // ai.getFacealign; mat is released once the call returns.
            mats = ai.getFacealign(mat.getNativeObjAddr(),height,width,use_DNN);
            mat.release();
            long endTS = System.currentTimeMillis();
            // The cast comes before the division so fractions survive: 1534 ms logs as 1.534 sec.
            float timecost = (float) (endTS - startTS)/1000;
            Log.d(TAG, "Time cost: " + timecost +" sec");
            return mats;
        }
        @Override
        protected void onPostExecute(Mat[] mats) {
            // If the activity is gone the delegate is never called, so processFinish only runs
            // with a live activity.
            final Activity activity = weakActivity.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            if(null!=dialog&&dialog.isShowing())
            {
                dialog.dismiss();
            }
            // Stops the loading GIF and hides its view with GONE so it no longer takes layout
            // space.
            if (gifDrawable.isRunning())
            {
                gifDrawable.stop();
                GifImageView gifview = activity.findViewById(R.id.GifImview);
                gifview.setVisibility(View.GONE);
            }
            // Runs the activity's callback on the main thread with the background result.
            delegate.processFinish(mats);
        }

    }
  //_______________________
  public static class MyBounceInterpolator implements Interpolator {
        /**
         * Both defaults are replaced by the constructor arguments.
         */
        double mAmplitude = 1;
        double mFrequency = 10;
        public MyBounceInterpolator(double amplitude, double frequency) {
            mAmplitude = amplitude;
            mFrequency = frequency;
        }

        /**
         * Returns 1 - e^(-t/a)·cos(f·t), a damped wave settling at 1; an amplitude of 0 is
         * replaced by 0.05 to avoid dividing by zero. With a 0.1 and f 10, t 0 gives 0, t 0.1
         * gives about 0.80, t 0.3 overshoots to about 1.05 and t 1 is about 1.
         */
        public float getInterpolation(float time) {
            return (float) (-1 * Math.pow(Math.E, -time/ ((mAmplitude ==0)? 0.05:mAmplitude)) *
                    Math.cos(mFrequency * time) + 1);
        }
    }
    void animateButton() {

        // Loaded fresh on each call; onScroll calls this on every scroll callback that has both
        // holders.
        Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);
        double amplitude= 0.1;
        double frequency = 10;
        long duration = 2000;
        MyBounceInterpolator my_interpolator = new MyBounceInterpolator(amplitude, frequency);

        myAnim.setDuration(duration);
        myAnim.setInterpolator(my_interpolator);
        final SpeedDialView button = findViewById(R.id.speedDial);
        // An open dial is closed before it bounces.
        if (button.isOpen()){
            button.toggle();
        }
        button.startAnimation(myAnim);
        // Taps on the dial are blocked while the 2 second bounce runs.
        myAnim.setAnimationListener( new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                button.setClickable(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                button.setClickable(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }
    /**
     * Writes the bitmap as a quality-100 JPEG, replacing any file already there; errors are only
     * printed, so a URI can still be added to crops for a file that was not written.
     */
    private void saveImage(Bitmap finalBitmap, File file) {

        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream fos = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //Converting mat to Bitmap
    private Bitmap convertMat2Bitmap(Mat input_src) {
        Bitmap bitmap =null;
        int destw = input_src.width();
        int desth = input_src.height();
        // Sized to the Mat's width and height in ARGB_8888, ready for 4-channel data.
        bitmap = Bitmap.createBitmap(destw, desth, Bitmap.Config.ARGB_8888);
        Mat input_mat;
        if (input_src.channels() == 1) {
            input_mat = new Mat(destw, desth, CvType.CV_8UC1, new Scalar(1));
        }
        else {
            input_mat = new Mat(destw, desth, CvType.CV_8UC3, new Scalar(3));
        }
        try {
            // 3-channel Mats are taken as BGR and 1-channel ones as gray; both become 4-channel
            // before matToBitmap copies them in.
            if (input_src.channels() == 3) {
                Imgproc.cvtColor(input_src, input_mat,Imgproc.COLOR_BGR2RGBA);
            }
            else if (input_src.channels() == 1) {
                Imgproc.cvtColor(input_src, input_mat,Imgproc.COLOR_GRAY2BGRA);
            }
            Utils.matToBitmap(input_mat, bitmap);
        } catch (Exception e) {
            // On an exception the stack trace is printed and the bitmap is returned unfilled.
            e.printStackTrace();
        }
        // Only the temporary Mat is freed here; the caller releases input_src.
        input_mat.release();
        return bitmap;
    }
}
