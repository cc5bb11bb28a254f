package jp.co.cyberagent.android.gpuimage.filter;

/**
 * Stand-in for the GPUImage library's sharpen filter (see GPUImage): each channel becomes
 * (1 + 4s) times the pixel less s times each of its four neighbours, s being the sharpness;
 * a neighbour outside the image is the nearest edge pixel. Alpha stays.
 */
public class GPUImageSharpenFilter extends GPUImageFilter {

    private float sharpness = 0.0f;

    public void setSharpness(float sharpness) {
        this.sharpness = sharpness;
    }

    @Override
    public int[] apply(int[] pixels, int width, int height) {
        int[] result = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int center = pixels[y * width + x];
                int[] around = {
                        pixels[y * width + Math.max(x - 1, 0)],
                        pixels[y * width + Math.min(x + 1, width - 1)],
                        pixels[Math.max(y - 1, 0) * width + x],
                        pixels[Math.min(y + 1, height - 1) * width + x] };
                int color = center & 0xFF000000;
                for (int shift = 0; shift <= 16; shift += 8) {
                    float sum = 0;
                    for (int p : around) {
                        sum += (p >> shift) & 0xFF;
                    }
                    color |= clamp(((center >> shift) & 0xFF) * (1 + 4 * sharpness) - sum * sharpness) << shift;
                }
                result[y * width + x] = color;
            }
        }
        return result;
    }
}
