// Stand-in for the YLListView library (not served by any registry): the project uses it only
// as a ListView inflated from a layout.
package com.a520wcf.yllistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class YLListView extends ListView {
    public YLListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
