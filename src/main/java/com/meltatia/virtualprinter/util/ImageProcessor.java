package com.meltatia.virtualprinter.util;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;

public class ImageProcessor {

    public static Bitmap sharpenImage(Bitmap originalBitmap, float degree, Context context) {
        // Each call builds its own GPUImage, so filter settings never carry over between calls.
        // degree goes to setSharpness unchanged, with no range check here.
        GPUImage mFilter = new GPUImage(context);
        mFilter.setImage(originalBitmap);
        GPUImageSharpenFilter imageFilter = new GPUImageSharpenFilter();
        imageFilter.setSharpness(degree);
        mFilter.setFilter(imageFilter);
        return mFilter.getBitmapWithFilterApplied();
    }

    public static Bitmap enhanceContrast(Bitmap originalBitmap, float degree, Context context) {
        GPUImage mFilter = new GPUImage(context);
        mFilter.setImage(originalBitmap);
        // degree is passed to setContrast as given; nothing here limits its range.
        GPUImageContrastFilter imageFilter = new GPUImageContrastFilter();
        imageFilter.setContrast(degree);
        mFilter.setFilter(imageFilter);
        return mFilter.getBitmapWithFilterApplied();
    }

}
