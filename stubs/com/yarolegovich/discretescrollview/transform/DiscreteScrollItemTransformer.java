// Stand-in for discrete-scrollview's item transformer (not served by the registry).
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public interface DiscreteScrollItemTransformer {
    /** position: 0 for the centred item, -1 and 1 one item away on either side */
    void transformItem(View item, float position);
}
