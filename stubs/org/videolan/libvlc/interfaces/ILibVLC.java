// Stand-in for libVLC's ILibVLC (org.videolan.android:libvlc-all), whose native code cannot run on a JVM.
package org.videolan.libvlc.interfaces;

public interface ILibVLC {
    void release();
}
