/*
 * Serves a list of image URIs to a RecyclerView as pages that fill it, one per URI, each decoded
 * when its page is bound. The list is kept by reference, so getItemCount and onBindViewHolder read
 * its size and contents at call time.
 */
package com.lanrarel.app.picitz;

import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

// The carousel's adapter: one crop a page
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {
    private final List<Uri> uris;

    public ImageAdapter(List<Uri> uris) {
        this.uris = uris;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView image = new ImageView(parent.getContext());
        image.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new ViewHolder(image);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.image.setImageURI(uris.get(position));
    }

    @Override
    public int getItemCount() {
        return uris.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ViewHolder(ImageView image) {
            super(image);
            this.image = image;
        }

        // the colour laid over the crop by its alpha
        public void setOverlayColor(int color) {
            // ImageView.setColorFilter(int) applies the colour in SRC_ATOP mode, so a fully
            // transparent colour leaves the crop unchanged; AppTest's tint helper builds the same
            // filter to compare.
            image.setColorFilter(color);
        }
    }
}
