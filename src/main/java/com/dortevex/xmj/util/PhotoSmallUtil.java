/*
 * Shrinks images in two stages: decode with an integer sample size so the picture roughly fits the
 * target box, then re-encode as JPEG, stepping quality down by 10 until the data is small enough.
 * compressBySize returns the re-decoded Bitmap and compressSize the JPEG bytes. bmpToByteArray
 * works against a caller-given byte limit instead of the fixed size.
 */
package com.dortevex.xmj.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class PhotoSmallUtil {

    public static Bitmap compressBySize(String file, int targetWidth, int targetHeight, int compressQuality) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first decode only fills outWidth and outHeight and returns null, so no pixels are
        // allocated for the full-size image.
        opts.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(file, opts);
        float actualWidth = opts.outWidth;
        float actualHeight = opts.outHeight;

        // Example: a 4000x3000 file with a 1000x1000 target gives ratios 4 and 3, so inSampleSize
        // is 4; the decoder may round a sample size that is not a power of two down.
        int widthRatio = (int) Math.ceil(actualWidth / targetWidth);
        int heightRatio = (int) Math.ceil(actualHeight / targetHeight);

        opts.inSampleSize = 1;
        if (widthRatio > 1 || heightRatio > 1) {
            if (widthRatio > heightRatio) {
                opts.inSampleSize = widthRatio;
            } else {
                opts.inSampleSize = heightRatio;
            }
        }

        opts.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(file, opts);
        bitmap = compressImage(bitmap, compressQuality);
        return bitmap;
    }

    public static Bitmap compressImage(Bitmap image, int compressQuality) {
        if (image == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //质量压缩方法，compressQuality表示压缩后保存图片的质量，把压缩后的数据存放到baos中
        image.compress(Bitmap.CompressFormat.JPEG, compressQuality, baos);
        // The loop below starts again at 90 whatever compressQuality was. It stops once the JPEG
        // is under 102400 bytes or the quality reaches 0.
        int options = 100;

        //循环判断压缩后图片的大小，如果大于100kb，则降低options后再进行压缩
        while (baos.toByteArray().length / 1024 > 100 && options > 0) {
            baos.reset();
            options -= 10;
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
        }

        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        // The final JPEG bytes are decoded again, so the returned Bitmap carries the artifacts of
        // the quality the loop stopped at.
        image = BitmapFactory.decodeStream(isBm, null, null);
        return image;
    }

    public static byte[] compressSize(String file, int targetWidth, int targetHeight, int compressQuality) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(file, opts);
        float actualWidth = opts.outWidth;
        float actualHeight = opts.outHeight;

        int widthRatio = (int) Math.ceil(actualWidth / targetWidth);
        int heightRatio = (int) Math.ceil(actualHeight / targetHeight);

        opts.inSampleSize = 1;
        if (widthRatio > 1 || heightRatio > 1) {
            if (widthRatio > heightRatio) {
                opts.inSampleSize = widthRatio;
            } else {
                opts.inSampleSize = heightRatio;
            }
        }

        opts.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(file, opts);
        // Returns JPEG bytes under 102400 bytes where quality 0 allows it, or null when the file cannot be decoded.
        return compress(bitmap, compressQuality);
    }

    public static byte[] compress(Bitmap image,int compressQuality) {
        if (image == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //质量压缩方法，compressQuality表示压缩后保存图片的质量，把压缩后的数据存放到baos中
        image.compress(Bitmap.CompressFormat.JPEG, compressQuality, baos);
        // The loop below uses integer division, so it keeps going while the data is at least
        // 103424 bytes. Quality then runs 90, 80 and so on down to 0, and the bytes at quality 0
        // are returned even if still larger.
        int options = 100;


        //循环判断压缩后图片的大小，如果大于100kb，则降低options后再进行压缩
        while (baos.toByteArray().length / 1024 > 100 && options > 0) {
            baos.reset();
            options -= 10;
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
        }

        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);
        return baos.toByteArray();
    }

    public static byte[] bmpToByteArray(final Bitmap bmp, final int maxSize) {
        int options = 100;

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Lossless PNG is tried first. Only if that exceeds maxSize does the loop switch to JPEG
        // at quality 100, 90 and so on down to 20, stopping as soon as the output fits. The result
        // is PNG or JPEG bytes depending on where it stopped, and it may still exceed maxSize.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        while(output.toByteArray().length > maxSize && options != 10){
            output.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, options, output);//质量压缩方法，把压缩后的数据存放到output中
            options -= 10;
        }
        return output.toByteArray();
    }



}
