package com.lanrarel.app.picitz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.shashank.sony.fancytoastlib.FancyToast;

import java.io.IOException;

// Add White Borders: the image on white with an even border of a twentieth of its width, shown and saved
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
            int w = image.getWidth(), h = image.getHeight(), border = w / 20;
            int[] pixels = new int[w * h];
            image.getPixels(pixels, 0, w, 0, 0, w, h);
            Bitmap bordered = Bitmap.createBitmap(w + 2 * border, h + 2 * border, Bitmap.Config.ARGB_8888);
            bordered.eraseColor(Color.WHITE);
            bordered.setPixels(pixels, 0, w, border, border, w, h);
            ((ImageView) findViewById(R.id.image)).setImageBitmap(bordered);
            MainActivity.saveToDcim(this, bordered);
        } catch (IOException e) {
            FancyToast.makeText(this, e.getMessage(), FancyToast.LENGTH_LONG, FancyToast.ERROR, false).show();
        }
    }
}
