// Stand-in for libVLC's VLCVideoLayout (org.videolan.android:libvlc-all): an empty frame, as nothing is decoded.
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) {
        super(context);
    }
}
