/*
 * Trims fully white rows from the bottom of an Android bitmap and offers a separate near-white
 * test for one pixel. The trim scans upward until a row holds a pixel that is not exactly opaque
 * white, then copies all rows above it into a new bitmap with the same width and config.
 */
package com.meltatia.sdk.printer.impl;

import android.graphics.Bitmap;

/**
 * bitmap裁剪的工具类
 */
public class BitmapEdgeHelper {
    // 判断给定的像素颜色是否为白色
    public static boolean IsWhite(int pixelColor) {
        // Alpha is masked away; 0xFFF6F6F6 gives 246 per channel and counts as white, while
        // 0xFFF5FFFF fails on red.
        int[] colorRGB = new int[3];

        // 提取 R、G、B 分量
        colorRGB[0] = (pixelColor & 0x00FF0000) >> 16; // 获取红色分量
        colorRGB[1] = (pixelColor & 0x0000FF00) >> 8; // 获取绿色分量
        colorRGB[2] = (pixelColor & 0x000000FF); // 获取蓝色分量

        // 判断 RGB 分量是否都大于 245，如果是，认为该像素为白色
        if (colorRGB[0] > 245 && colorRGB[1] > 245 && colorRGB[2] > 245) {
            return true;
        } else {
            return false;
        }
    }

    // 移除图像底部的白色边缘
    public static Bitmap removeBottomWhiteEdge(Bitmap rawBitmap) throws Exception {
        int pixelColor; // 存储像素颜色
        int emptyCnt = 0; // 记录白色连续行数
        int removeFlag = 1; // 标志位，判断是否有非白色像素
        int width = rawBitmap.getWidth(); // 获取图像宽度

        // 从底部到顶部扫描图像，查找连续的白色行
        for (int i = rawBitmap.getHeight() - 1; i >= 0; i--) {
            // 遍历每一行的像素
            for (int j = 0; j < width; j++) {
                pixelColor = rawBitmap.getPixel(j, i);
                // 如果发现非白色像素，标志位置零，跳出循环
                if (pixelColor != 0xFFFFFFFF) {
                    // Only exact 0xFFFFFFFF counts here, so a near-white pixel such as 0xFFFEFEFE
                    // ends the trim.
                    removeFlag = 0;
                    break;
                }
            }
            // 当前行含有非白色像素时，停止扫描
            if (removeFlag == 0) {
                break;
            }
            emptyCnt++; // 增加白色行计数
        }

        // If every row is white, this becomes zero.
        int croppedHeight = rawBitmap.getHeight() - emptyCnt; // 计算裁剪后的高度

        // 创建一个足够大的数组来存储裁剪后的像素
        int[] imgPix = new int[width * croppedHeight];
        int k = 0; // 用于填充imgPix数组的索引

        // 将保留区域的像素复制到新的数组中
        for (int i = 0; i < croppedHeight; i++) {
            for (int j = 0; j < width; j++) {
                // Rows are copied top-down, giving the row-major layout with stride width that
                // createBitmap expects.
                imgPix[k] = rawBitmap.getPixel(j, i);
                k++;
            }
        }

        // 使用修改后的像素数组创建新的Bitmap图像
        return Bitmap.createBitmap(imgPix, width, croppedHeight, rawBitmap.getConfig()); // 返回裁剪后的图像
    }
}
