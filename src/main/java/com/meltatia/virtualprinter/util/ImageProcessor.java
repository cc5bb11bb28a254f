/*
 * Runs one GPUImage filter over a bitmap and returns the filtered result as a bitmap. Each method
 * builds its own GPUImage from the given context, so calls share no state, and degree goes
 * straight to the filter's sharpness or contrast setter without range checks.
 */
package com.meltatia.virtualprinter.util;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;

public class ImageProcessor {

    public static Bitmap sharpenImage(Bitmap originalBitmap, float degree, Context context) {
        GPUImage gpuImage = new GPUImage(context);
        gpuImage.setImage(originalBitmap);
        GPUImageSharpenFilter imageFilter = new GPUImageSharpenFilter();
        imageFilter.setSharpness(degree);
        gpuImage.setFilter(imageFilter);
        return gpuImage.getBitmapWithFilterApplied();
    }

    /**
     * Same pipeline as sharpenImage, with a contrast filter in place of sharpening.
     */
    public static Bitmap enhanceContrast(Bitmap originalBitmap, float degree, Context context) {
        GPUImage gpuImage = new GPUImage(context);
        gpuImage.setImage(originalBitmap);
        GPUImageContrastFilter imageFilter = new GPUImageContrastFilter();
        imageFilter.setContrast(degree);
        gpuImage.setFilter(imageFilter);
        return gpuImage.getBitmapWithFilterApplied();
    }

}
