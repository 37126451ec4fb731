// Stand-in for libVLC's LibVLC (org.videolan.android:libvlc-all), whose native code cannot run on a JVM.
package org.videolan.libvlc;

import android.content.Context;
import org.videolan.libvlc.interfaces.ILibVLC;

public class LibVLC implements ILibVLC {
    public LibVLC(Context context) {
    }

    @Override
    public void release() {
    }
}
