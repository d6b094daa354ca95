/*
 * Lets the user drag a frame over a photo and saves that part scaled back up to the photo's size.
 * FrameView turns touches into a frame in image pixels at the photo's aspect ratio. Crop cuts the
 * frame out, saves it through MainActivity.saveToDcim and closes the screen on success. A photo
 * that cannot be loaded closes the screen with a toast.
 */
package com.lanrarel.app.picitz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.shashank.sony.fancytoastlib.FancyToast;

import java.io.IOException;

// Manual crop: a frame of the image's proportions is dragged over it; Crop saves that part at the image's size
public class crop_alt extends AppCompatActivity {
    private Bitmap image;

    public static void startWithUri(Context context, Uri uri) {
        context.startActivity(new Intent(context, crop_alt.class).setData(uri));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_alt);
        FrameView frameView = findViewById(R.id.image);
        // frameView.frame is read when the button is clicked, so it is whatever the last touch
        // built.
        findViewById(R.id.crop).setOnClickListener(v -> crop(frameView.frame));
        try {
            image = MainActivity.loadBitmap(this, getIntent().getData());
            image.setDensity(Bitmap.DENSITY_NONE); // its drawable is sized in pixels, as the frame is
            frameView.setImageBitmap(image);
        } catch (IOException e) {
            FancyToast.makeText(this, e.getMessage(), FancyToast.LENGTH_LONG, FancyToast.ERROR, false).show();
            finish();
        }
    }

    private void crop(RectF frame) {
        // Sizes are truncated to whole pixels; with no drag the frame is still the empty 0 x 0
        // RectF, so only the toast shows.
        int w = (int) frame.width(), h = (int) frame.height();
        if (w < 1 || h < 1) {
            FancyToast.makeText(this, getString(R.string.frame_needed), FancyToast.LENGTH_LONG, FancyToast.ERROR, false).show();
        } else if (MainActivity.saveToDcim(this, Bitmap.createScaledBitmap(Bitmap.createBitmap(image, (int) frame.left, (int) frame.top, w, h),
                image.getWidth(), image.getHeight(), true))) {
            finish();
        }
    }

    // The image, and the frame dragged over it, kept in the image's pixels
    public static class FrameView extends ImageView {
        private final Paint paint = new Paint();
        private float startX, startY;
        RectF frame = new RectF();

        public FrameView(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.YELLOW);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The touch is mapped from view to image pixels by inverting the image matrix; onDraw
            // maps the frame back the other way.
            float[] p = {event.getX(), event.getY()};
            Matrix toImage = new Matrix();
            getImageMatrix().invert(toImage);
            toImage.mapPoints(p);
            float iw = getDrawable().getIntrinsicWidth(), ih = getDrawable().getIntrinsicHeight();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startX = Math.max(0, Math.min(iw, p[0]));
                startY = Math.max(0, Math.min(ih, p[1]));
                frame = new RectF();
            } else {
                // as wide as the drag reaches, in the image's ratio, inside the image
                boolean right = p[0] >= startX, down = p[1] >= startY;
                // For a 120 x 160 image, anchor (30, 40) and touch (90, 60): the horizontal reach
                // is 60 and the vertical reach of 20 scales to 15, so w is 60.
                float w = Math.max(Math.abs(p[0] - startX), Math.abs(p[1] - startY) * iw / ih);
                // The cap is the room left in the drag's direction on each axis, the vertical one
                // in widths: here min(90, 120 x 0.75 = 90), so 60 stays and the frame is (30, 40,
                // 90, 120).
                w = Math.min(w, Math.min(right ? iw - startX : startX, (down ? ih - startY : startY) * iw / ih));
                // A drag left or up puts the anchor on the frame's right or bottom edge.
                float left = right ? startX : startX - w, top = down ? startY : startY - w * ih / iw;
                frame = new RectF(left, top, left + w, top + w * ih / iw);
            }
            invalidate();
            // Returning true keeps this gesture's later events coming to the view.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            RectF shown = new RectF();
            getImageMatrix().mapRect(shown, frame);
            canvas.drawRect(shown, paint);
        }
    }
}
