/*
 * Prepares a picture for upload. The source's bounds are read first, a sample size is chosen
 * against a 480 by 800 target, and the image is decoded at that reduced size and written as JPEG
 * into shopdata/upload on external storage. The JPEG quality falls as the source file grows.
 * compressToUpload returns the new path, or null when decoding, writing or closing throws.
 */
package com.norrenor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageUtil {
    /**
     * Uses the smaller of the two rounded ratios; 1920x2560 against 480x800 gives ratios 4 and 3,
     * so the result is 3. When only one side is over target, the other ratio can round to 0: width
     * 1000 and height 300 give 0, which BitmapFactory treats like 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * 这个函数只获取bitmap，用来按照目标大小采样，然后依据采样率加载得到bitmap，不会得到经过压缩的数据
     */
    public static Bitmap decodeSampledBitmap(String fileName) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This bounds-only pass fills outWidth and outHeight without allocating pixels, and
        // decodeFile returns null here.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, 480, 800);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // The second pass decodes pixels at the chosen sample size and returns null when the file
        // cannot be decoded.
        return BitmapFactory.decodeFile(fileName, options);
    }

    /**
     * 压缩图片以便于上传
     * 
     * @return 压缩后的文件路径, 失败时为null
     */
    public static String compressToUpload(String sourceFile) {
        String rootPath = Environment.getExternalStorageDirectory() + File.separator + "shopdata" + File.separator;
        String filePath = rootPath + "upload" + File.separator;
        String timestamp = new SimpleDateFormat("", Locale.getDefault()).format(new Date());
        filePath += "img" + timestamp + ".jpg";

        // 压缩质量依原图大小确定,默认为95
        File image = new File(filePath);
        // A null source counts as size 0 and gets quality 95. Sizes above 1048576 bytes get 40,
        // above 626688 up to that get 60, and above 102400 up to 626688 get 80; a 700000-byte file
        // gets 60.
        long fileSize = sourceFile == null ? 0 : new File(sourceFile).length();
        int compressQuality = 95;
        if (fileSize > 1048576) {
            compressQuality = 40;
        } else if (fileSize > 626688 && fileSize <= 1048576) {
            compressQuality = 60;
        } else if (fileSize <= 626688 && fileSize > 100 * 1024) {
            compressQuality = 80;
        }

        FileOutputStream stream = null;
        try {
            Bitmap scaledBitmap = decodeSampledBitmap(sourceFile);
            image.getParentFile().mkdirs();
            stream = new FileOutputStream(image);
            // A null bitmap from an undecodable source throws here and is caught, so the method
            // returns null.
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, stream);
        } catch (Exception e) {
            filePath = null;
        } finally {
            try {
                if (stream != null) stream.close();
            } catch (Exception e) {
                // A failed close also returns null, even after compress succeeded.
                filePath = null;
            }
        }
        return filePath;
    }
}
