/*
 * Collects an output size and a photo, then hands both to the face-aligning screen. The pick
 * button opens a content chooser only when both size fields parse. onActivityResult then passes
 * ai_result the chosen URI, the size as {width, height} and the DNN checkbox. When ai_result comes
 * back with RESULT_OK and a URI, that photo goes to crop_alt to be cropped by hand. The static
 * loadBitmap and saveToDcim are shared with crop_alt and crop_result.
 */
package com.lanrarel.app.picitz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.shashank.sony.fancytoastlib.FancyToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends AppCompatActivity {
    private static final int PICK_PHOTO = 1;
    private static final int ALIGN_FACES = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        findViewById(R.id.pick).setOnClickListener(v -> {
            // A null size means readSize has already shown its toast, so no chooser opens.
            if (readSize() != null) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO);
            }
        });
    }

    // {width, height}, or null and a toast
    private int[] readSize() {
        // Any integer parses, zero or negative included; an empty or non-numeric field throws and
        // ends in the size_needed toast.
        try {
            return new int[]{Integer.parseInt(((EditText) findViewById(R.id.width)).getText().toString()),
                    Integer.parseInt(((EditText) findViewById(R.id.height)).getText().toString())};
        } catch (NumberFormatException e) {
            FancyToast.makeText(this, getString(R.string.size_needed), FancyToast.LENGTH_LONG, FancyToast.ERROR, false).show();
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser, or a screen that finishes without a result intent, does nothing.
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == PICK_PHOTO) {
            // The size is read again here, so ai_result gets what the fields hold when the chooser
            // returns.
            startActivityForResult(new Intent(this, ai_result.class).putExtra("Input", data.getData().toString())
                    .putExtra("Dimensions", readSize()).putExtra("DNN", ((CheckBox) findViewById(R.id.dnn)).isChecked()), ALIGN_FACES);
        } else if (requestCode == ALIGN_FACES) {
            // no face found: crop the photo by hand
            crop_alt.startWithUri(this, data.getData());
        }
    }

    static Bitmap loadBitmap(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream gives null for bytes it cannot decode, such as an empty file, so
            // callers get either a bitmap or an IOException.
            if (bitmap == null) throw new IOException("Not an image");
            return bitmap;
        }
    }

    // Saves as DCIM/<app label>/<app label>_<milliseconds>.jpg, as ai_result's Save names it
    static boolean saveToDcim(Context context, Bitmap bitmap) {
        String label = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), label);
        dir.mkdir();
        try (FileOutputStream out = new FileOutputStream(new File(dir, label + "_" + System.currentTimeMillis() + ".jpg"))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            FancyToast.makeText(context, e.getMessage(), FancyToast.LENGTH_LONG, FancyToast.ERROR, false).show();
            // False keeps the caller on screen; crop_alt finishes only on true.
            return false;
        }
        FancyToast.makeText(context, "Image saved", FancyToast.LENGTH_LONG, FancyToast.SUCCESS, false).show();
        return true;
    }
}
