/*
 * Turns a picture into a print-ready two-tone image. It first sharpens it and then raises its
 * contrast through ImageProcessor. Floyd-Steinberg dithering then converts each pixel to weighted
 * gray and snaps it to the nearer of two levels, 0 or 250. The rounding error is spread onto
 * neighbours not yet visited, and the result is written into a new ARGB_8888 bitmap.
 * distributeError does the same error spreading for grids of packed RGB colours, clamping each
 * channel.
 */
package com.meltatia.virtualprinter.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;

public class BitmapHelper {

    /**
     * 根据原始 Bitmap 生成适合打印的处理后的 Bitmap。
     * 这个方法包含了从原图进行锐化、对比度增强和抖动的所有处理步骤。
     *
     * @param context 传给 ImageProcessor 的上下文
     * @param originalBitmap 原始图片
     * @return 处理完成，可直接用于打印的 Bitmap
     */
    public static Bitmap generateProcessBitmap(Context context, Bitmap originalBitmap) {
        // 处理流程：
        // 1. 先在原始像素上进行锐化。
        Bitmap sharpenedBitmap = ImageProcessor.sharpenImage(originalBitmap, 4.0f, context);

        // 2. 在锐化后的图片上增强对比度。
        Bitmap contrastBitmap = ImageProcessor.enhanceContrast(sharpenedBitmap, 1.05f, context);
        
        // 3. 最后进行 Floyd-Steinberg 抖动。
        return processByFloydSteinbergDithering(contrastBitmap);
    }


    // Floyd-Steinberg 抖动算法 (阈值化格式)
    public static Bitmap processByFloydSteinbergDithering(Bitmap bitmap) {
        // 阈值化参数 双阈值法
        int[] thresholds = {0, 250}; // 黑白两个阈值
        
        // Pixels are read one at a time with getPixel, so cost grows with width times height.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        
        // 创建灰度值数组
        int[][] gray = new int[height][width];
        
        // 转换为灰度图像
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                int red = Color.red(pixel);
                int green = Color.green(pixel);
                int blue = Color.blue(pixel);
                
                // 使用标准公式计算灰度值
                int grayValue = (int)(red * 0.3 + green * 0.59 + blue * 0.11);
                // For example, pure red (255, 0, 0) gives (int) 76.5 = 76.
                gray[y][x] = grayValue;
            }
        }
        
        // 对thresholds数组进行排序，方便查找
        Arrays.sort(thresholds);
        
        // Floyd-Steinberg 抖动算法 (阈值化版本)
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // This value may already include error pushed in from earlier pixels, so it can
                // fall outside 0 to 255.
                int oldPixel = gray[y][x];
                
                // 找到最接近的阈值
                int newPixel = findNearestLevel(oldPixel, thresholds);
                // Example: 200 is 200 from 0 and 50 from 250, so it becomes 250 and the error is
                // -50.
                gray[y][x] = newPixel;
                
                // 计算误差
                double quantError = oldPixel - newPixel;
                
                // 分配误差到相邻像素
                if (x + 1 < width) {
                    // The compound assignment narrows the double to int toward zero, so 7 * -50 /
                    // 16 = -21.875 adds -21.
                    gray[y][x + 1] += 7.0 * quantError / 16.0;
                }
                // The below-left neighbour exists only when x is not the first column and y is not
                // the last row.
                if (x - 1 >= 0 && y + 1 < height) {
                    gray[y + 1][x - 1] += 3.0 * quantError / 16.0;
                }
                if (y + 1 < height) {
                    gray[y + 1][x] += 5.0 * quantError / 16.0;
                }
                if (x + 1 < width && y + 1 < height) {
                    gray[y + 1][x + 1] += 1.0 * quantError / 16.0;
                }
            }
        }
        
        // 创建输出图像
        Bitmap ditheredBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        
        // 应用阈值化结果到输出图像
        for (int y = 0; y < height; y++) {
            // Error only moves right or down, so each cell is final, 0 or 250, before this loop
            // reads it.
            for (int x = 0; x < width; x++) {
                // 确保像素值在0-255范围内
                int finalGray = Math.min(Math.max(gray[y][x], 0), 255);
                
                // 设置输出像素颜色 (保持灰度值)
                ditheredBitmap.setPixel(x, y, Color.rgb(finalGray, finalGray, finalGray));
            }
        }
        
        return ditheredBitmap;
    }
    
    /**
     * 查找给定值最接近的阈值
     */
    private static int findNearestLevel(int value, int[] levels) {
        // Starting from the first level with a strict less-than keeps the lower level on ties, so
        // 125 maps to 0.
        int closestLevel = levels[0];
        int minDistance = Math.abs(levels[0] - value);
        
        for (int level : levels) {
            int distance = Math.abs(level - value);
            if (distance < minDistance) {
                minDistance = distance;
                closestLevel = level;
            }
        }
        
        return closestLevel;
    }

   
    private static void distributeError(int[][] grid, int width, int height, int x, int y, 
                                       int errorR, int errorG, int errorB, double factor) {
        // Coordinates outside the grid are ignored, so callers may pass neighbours of edge pixels.
        if (x >= 0 && x < width && y >= 0 && y < height) {
            // Unlike the gray array, this grid holds packed colours, and each channel is adjusted
            // separately.
            int pixel = grid[y][x];
            int r = Color.red(pixel);
            int g = Color.green(pixel);
            int b = Color.blue(pixel);
            
            // 分配误差
            r = (int)(r + factor * errorR);
            // The cast truncates toward zero after the weighted error is added.
            g = (int)(g + factor * errorG);
            b = (int)(b + factor * errorB);
            
            // 限制在有效范围内
            r = Math.min(Math.max(r, 0), 255);
            g = Math.min(Math.max(g, 0), 255);
            b = Math.min(Math.max(b, 0), 255);
            
            // Clamping first keeps each channel within 0 to 255 before repacking.
            grid[y][x] = Color.rgb(r, g, b);
        }
    }
    

}
