// Stand-in for discrete-scrollview's ScaleTransformer: the centred item at full size, one item away at the minimum.
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public class ScaleTransformer implements DiscreteScrollItemTransformer {
    private float minScale;

    @Override
    public void transformItem(View item, float position) {
        item.setScaleX(1 - (1 - minScale) * Math.abs(position));
        item.setScaleY(item.getScaleX());
    }

    public static class Builder {
        private final ScaleTransformer transformer = new ScaleTransformer();

        public Builder setMinScale(float scale) {
            transformer.minScale = scale;
            return this;
        }

        public ScaleTransformer build() {
            return transformer;
        }
    }
}
