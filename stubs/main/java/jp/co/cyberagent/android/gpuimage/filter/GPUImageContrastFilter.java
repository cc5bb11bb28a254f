package jp.co.cyberagent.android.gpuimage.filter;

/**
 * Stand-in for the GPUImage library's contrast filter (see GPUImage): each channel, taken from
 * 0 to 1, becomes (c - 0.5) * contrast + 0.5. Alpha stays.
 */
public class GPUImageContrastFilter extends GPUImageFilter {

    private float contrast = 1.0f;

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }

    @Override
    public int[] apply(int[] pixels, int width, int height) {
        int[] result = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i] & 0xFF000000;
            for (int shift = 0; shift <= 16; shift += 8) {
                float c = ((pixels[i] >> shift) & 0xFF) / 255f;
                color |= clamp(((c - 0.5f) * contrast + 0.5f) * 255) << shift;
            }
            result[i] = color;
        }
        return result;
    }
}
