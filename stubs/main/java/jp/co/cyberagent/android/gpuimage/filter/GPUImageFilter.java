package jp.co.cyberagent.android.gpuimage.filter;

/**
 * Stand-in for the GPUImage library's base filter (see GPUImage): on the CPU, over ARGB pixels
 * in rows. The base filter leaves the pixels as they are.
 */
public class GPUImageFilter {

    public int[] apply(int[] pixels, int width, int height) {
        return pixels;
    }

    protected static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
