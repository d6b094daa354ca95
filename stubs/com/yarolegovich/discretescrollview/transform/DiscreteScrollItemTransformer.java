// Stand-in for discrete-scrollview's item transformer.
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public interface DiscreteScrollItemTransformer {
    // position: 0 for the centred item, -1 and 1 one item away
    void transformItem(View item, float position);
}
