// Stand-in for libVLC's DisplayManager (org.videolan.android:libvlc-all): only named in attachViews.
package org.videolan.libvlc.util;

public class DisplayManager {
}
