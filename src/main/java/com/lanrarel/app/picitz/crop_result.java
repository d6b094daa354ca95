/*
 * Shows and saves a loaded photo framed by a white border, a twentieth of its width on every side;
 * a photo that cannot be loaded only gets an error toast.
 */
package com.lanrarel.app.picitz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.shashank.sony.fancytoastlib.FancyToast;

import java.io.IOException;

// Add White Borders: the image with an even white border a twentieth of its width, shown and saved
public class crop_result extends AppCompatActivity {
    public static void startWithUri(Context context, Uri uri) {
        context.startActivity(new Intent(context, crop_result.class).setData(uri));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_result);
        try {
            Bitmap image = MainActivity.loadBitmap(this, getIntent().getData());
            // Integer division: a 120 x 160 crop gets 6 px and becomes 132 x 172; images under 20
            // px wide get no border.
            int border = image.getWidth() / 20;
            Bitmap bordered = Bitmap.createBitmap(image.getWidth() + 2 * border, image.getHeight() + 2 * border, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bordered);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(image, border, border, null);
            ((ImageView) findViewById(R.id.image)).setImageBitmap(bordered);
            // The save's result is ignored, and the screen stays open either way.
            MainActivity.saveToDcim(this, bordered);
        } catch (IOException e) {
            FancyToast.makeText(this, e.getMessage(), FancyToast.LENGTH_LONG, FancyToast.ERROR, false).show();
        }
    }
}
