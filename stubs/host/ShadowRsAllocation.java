// Stand-in for RenderScript's allocations (Robolectric runs no renderer): bytes copied in and
// pixels written by ShadowRsYuvToRgb are kept here and copied out to a bitmap.
package host;

import android.graphics.Bitmap;
import android.renderscript.Allocation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Allocation.class)
public class ShadowRsAllocation {
    byte[] bytes;
    int[] pixels;

    @Implementation
    protected void copyFrom(byte[] d) {
        bytes = d.clone();
    }

    @Implementation
    protected void copyTo(Bitmap b) {
        if (pixels != null) {
            b.setPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        }
    }
}
