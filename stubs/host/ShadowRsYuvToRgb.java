// Stand-in for RenderScript's YUV to RGB intrinsic (Robolectric runs no renderer): the input
// allocation's NV21 bytes become ARGB pixels (BT.601) at the output allocation's size.
package host;

import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicYuvToRGB;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(ScriptIntrinsicYuvToRGB.class)
public class ShadowRsYuvToRgb {
    private Allocation input;

    @Implementation
    protected void setInput(Allocation ain) {
        input = ain;
    }

    @Implementation
    protected void forEach(Allocation aout) {
        ShadowRsAllocation in = Shadow.extract(input);
        ShadowRsAllocation out = Shadow.extract(aout);
        // The real intrinsic writes the converted pixels into the output allocation's own memory;
        // here they go only into the output shadow's pixels field, and
        // ShadowRsAllocation.copyTo(Bitmap) is what hands them on.
        out.pixels = nv21ToArgb(in.bytes, aout.getType().getX(), aout.getType().getY());
    }

    static int[] nv21ToArgb(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int vu = width * height + (y / 2) * width + (x / 2) * 2;
                double c = 1.164 * ((nv21[y * width + x] & 0xFF) - 16);
                int v = (nv21[vu] & 0xFF) - 128;
                int u = (nv21[vu + 1] & 0xFF) - 128;
                argb[y * width + x] = 0xFF000000 | clamp(c + 1.596 * v) << 16
                        | clamp(c - 0.813 * v - 0.391 * u) << 8 | clamp(c + 2.018 * u);
            }
        }
        return argb;
    }

    /** The inverse of nv21ToArgb: what a camera hands over for these pixels. */
    static byte[] argbToNv21(int[] argb, int width, int height) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = argb[y * width + x];
                int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
                nv21[y * width + x] = (byte) clamp(0.257 * r + 0.504 * g + 0.098 * b + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    int vu = width * height + (y / 2) * width + x;
                    nv21[vu] = (byte) clamp(0.439 * r - 0.368 * g - 0.071 * b + 128);
                    nv21[vu + 1] = (byte) clamp(-0.148 * r - 0.291 * g + 0.439 * b + 128);
                }
            }
        }
        return nv21;
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
