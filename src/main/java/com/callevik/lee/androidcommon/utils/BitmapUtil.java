package com.callevik.lee.androidcommon.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片压缩类
 * 
 */
public class BitmapUtil {
	/** 文件操作使用的缓冲区大小 */
	private static final int BUFFER_SIZE = 8 * 4096;
	/** 临时文件前缀 */
	private static final String PREFIX_TEMP = "temp_";
	/** 日志输出标志 */
	private static final String TAG = BitmapUtil.class.getSimpleName();

	/**
	 * 根据目标图片的宽高尺寸，将源图片进行压缩，得到的jpeg图片先保存到临时文件中，返回临时文件地址
	 * 
	 * @param pathName 源图片路径
	 * @param reqWidth 目标图片宽度
	 * @param reqHeight 目标图片高度
	 * @return 临时图片路径，请自行删除该临时图片，如果失败，则返回null
	 */
	public static String compressImage(String pathName, int reqWidth,
			int reqHeight) {
		return compressImage(new File(pathName), reqWidth, reqHeight);
	}

	/**
	 * 根据目标图片的宽高尺寸，将源图片进行压缩，得到的jpeg图片先保存到临时文件中，返回临时文件地址
	 * 
	 * @param sourceImageFile 源图片文件
	 * @param reqWidth 目标图片宽度
	 * @param reqHeight 目标图片高度
	 * @return 临时图片路径，请自行删除该临时图片，如果失败，则返回null
	 */
	public static String compressImage(File sourceImageFile, int reqWidth,
			int reqHeight) {
		BufferedOutputStream bos = null;
		String destFilePath = null;
		try {
			// 压缩生成的jpeg文件放到临时文件中
			File destFile = createTempFile(sourceImageFile.getName());
			bos = new BufferedOutputStream(new FileOutputStream(destFile),
					BUFFER_SIZE);

			// 图片压缩
			Bitmap bitmap = decodeScaledBitmap(sourceImageFile, reqWidth,
					reqHeight);
			if (bitmap == null) {
				destFile.delete();
				return null;
			}
			// Fixed JPEG quality 60. The path is recorded only after compress, so any exception
			// leaves the result null.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bos);

			destFilePath = destFile.getAbsolutePath();
		} catch (FileNotFoundException fe) {
			Log.e(TAG, "压缩图片失败：" + fe.getMessage());
		} catch (IOException ioe) {
			Log.e(TAG, "压缩图片失败" + ioe.getMessage());
		} finally {
			try {
				if (bos != null)
					bos.close();
			} catch (IOException e) {
				Log.e(TAG, "压缩图片失败，关闭流异常");
			}
		}

		return destFilePath;
	}

	/**
	 * 根据目标图片的宽高尺寸，将源图片进行压缩，直到图片质量小于指定的Kb值，最终得到的jpeg图片先保存到临时文件中，返回临时文件地址
	 * 
	 * @param pathName 源图片路径
	 * @param reqWidth 目标图片宽度
	 * @param reqHeight 目标图片高度
	 * @param limitSize 指定的Kb值
	 * @return 临时图片路径，请自行删除该临时图片，如果失败，则返回null
	 */
	public static String compressImage(String pathName, int reqWidth,
			int reqHeight, int limitSize) {
		return compressImage(new File(pathName), reqWidth, reqHeight, limitSize);
	}

	/**
	 * 根据目标图片的宽高尺寸，将源图片进行压缩，直到图片质量小于指定的Kb值，最终得到的jpeg图片先保存到临时文件中，返回临时文件地址
	 * 
	 * @param sourceImageFile 源图片文件
	 * @param reqWidth 目标图片宽度
	 * @param reqHeight 目标图片高度
	 * @param limitSize 指定的Kb值
	 * @return 临时图片路径，请自行删除该临时图片，如果失败，则返回null
	 */
	public static String compressImage(File sourceImageFile, int reqWidth,
			int reqHeight, int limitSize) {
		// The bitmap passed on is recycled inside compressQuality.
		Bitmap bitmap = decodeScaledBitmap(sourceImageFile, reqWidth, reqHeight);
		return compressQuality(bitmap, sourceImageFile.getName(), limitSize);
	}

	/**
	 * 根据宽高，读取源图片，并且进行缩放
	 * 
	 * @param pathName 源图片地址
	 * @param reqWidth 目标宽度
	 * @param reqHeight 目标高度
	 * @return 成功返回Bitmap，否则返回null
	 */
	public static Bitmap decodeScaledBitmap(String pathName, int reqWidth,
			int reqHeight) {
		return decodeScaledBitmap(new File(pathName), reqWidth, reqHeight);
	}

	/**
	 * 根据宽高，读取源图片，并且进行缩放
	 * 
	 * @param sourceImageFile 源图片
	 * @param reqWidth 目标宽度
	 * @param reqHeight 目标高度
	 * @return 成功返回Bitmap，否则返回null
	 */
	public static Bitmap decodeScaledBitmap(File sourceImageFile, int reqWidth,
			int reqHeight) {
		BitmapFactory.Options options = BitmapUtil
				.getBitmapOptions(sourceImageFile.getAbsolutePath()); // 得到图片尺寸
		int rotate = BitmapUtil
				.readPictureOrientation(sourceImageFile.getAbsolutePath()); // 得到图片旋转角度

		int actualWidth = options.outWidth;
		int actualHeight = options.outHeight;
		// The desired size is worked out from the stored, unrotated dimensions; rotation is
		// applied only after scaling.
		int desiredWidth = BitmapUtil.getResizedDimension(reqWidth, reqHeight,
				actualWidth, actualHeight);
		int desiredHeight = BitmapUtil.getResizedDimension(reqHeight, reqWidth,
				actualHeight, actualWidth);

		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		newOpts.inSampleSize = BitmapUtil.calculateInSampleSize(actualWidth,
				actualHeight, desiredWidth, desiredHeight);
		newOpts.inPurgeable = true;
		newOpts.inInputShareable = true;
		newOpts.inJustDecodeBounds = false;// 需要使用压缩后的图片，精确缩放，方向时使用
		Bitmap src = BitmapFactory.decodeFile(
				sourceImageFile.getAbsolutePath(), newOpts);
		if (src == null) {
			Log.e(TAG, "加载图片失败");
		} else {
			src = BitmapUtil.considerExactScaleAndOrientation(src, desiredWidth,
					desiredHeight, rotate);
		}
		return src;
	}

	/**
	 * 对Bitmap进行质量压缩，使其质量在设定值一下，并返回压缩后生成的文件地址
	 * 
	 * @param bitmap 需要压缩的图片
	 * @param destFilename 原图片的名称
	 * @param limitSize 目标压缩质量
	 * @return 压缩后的图片地址，失败则为空
	 */
	private static String compressQuality(Bitmap bitmap, String destFilename,
			int limitSize) {
		if (bitmap == null) {
			return null;
		}
		// 不断压缩生成的jpeg文件，直到该文件小于limitSize Kb
		int options = 100;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
		// Quality steps 100, 90 ... 0 and stops at 0 even if the file is still above the limit.
		// Size is in whole KB by integer division, so 1500 bytes counts as 1 KB.
		while (options > 0 && (baos.toByteArray().length / 1024) > limitSize) {
			options -= 10;
			baos.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
		}

		// 复制到临时jpeg文件
		BufferedOutputStream bos = null;
		BufferedInputStream bis = null;
		String newFile = null;
		try {
			// 压缩生成的jpeg文件放到临时文件中
			File tempFile = createTempFile(destFilename);
			bos = new BufferedOutputStream(new FileOutputStream(tempFile),
					BUFFER_SIZE);

			// 复制内存中的jpeg到临时文件中
			ByteArrayInputStream bais = new ByteArrayInputStream(
					baos.toByteArray());
			bis = new BufferedInputStream(bais, BUFFER_SIZE);
			byte[] copyBuffer = new byte[1024];
			int len = 0;
			while ((len = bis.read(copyBuffer)) != -1) {
				bos.write(copyBuffer, 0, len);
			}
			bos.flush();
			newFile = tempFile.getAbsolutePath();
		} catch (FileNotFoundException fe) {
			Log.e(TAG, "压缩图片失败：" + fe.getMessage());
		} catch (IOException ioe) {
			Log.e(TAG, "压缩图片失败：" + ioe.getMessage());
		} finally {
			// 关闭bitmap
			bitmap.recycle();
			try {
				if (bis != null)
					bis.close();
				if (bos != null)
					bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return newFile;
	}

	/**
	 * 生成临时文件
	 * 
	 * @param source 源图片的名称
	 * @return 创建新的临时文件
	 * @throws IOException
	 */
	private static File createTempFile(String source) throws IOException {
		String temp = PREFIX_TEMP + removeExtensionName(source);
		// The "temp_" prefix keeps the prefix at least three characters, which File.createTempFile
		// requires even when the name before the dot is empty. A null suffix gives ".tmp" in the
		// default temp directory.
		return File.createTempFile(temp, null);
	}

	/**
	 * 去除文件名第一个"."及其后面的字符串，例如：a.txt返回“a”，没有"."时返回原名称
	 * 
	 * @param fileName 文件名称
	 * @return
	 */
	private static String removeExtensionName(String fileName) {
		// First dot, not last: "a.b.jpg" becomes "a" and ".jpg" becomes "".
		int index = fileName.indexOf(".");
		if (index < 0) {
			return fileName;
		}
		return fileName.substring(0, index);
	}

	/**
	 * 根据原始图的长宽，目标长宽，计算最终图的实际长宽（如果不指定目标长宽，则使用原始长宽， 如果只指定一个目标长宽，
	 * 则另一个边按相同比例缩小或放大，如果指定了两个目标长宽， 则按照原始长宽比例缩小或放大）
	 * 
	 * @param maxPrimary 目标宽
	 * @param maxSecondary 目标高
	 * @param actualPrimary 原始图宽
	 * @param actualSecondary 原始图高
	 * @return
	 */
	private static int getResizedDimension(int maxPrimary, int maxSecondary,
			int actualPrimary, int actualSecondary) {
		// If no dominant value at all, just return the actual.
		if (maxPrimary == 0 && maxSecondary == 0) {
			return actualPrimary;
		}

		// If primary is unspecified, scale primary to match secondary's scaling
		// ratio.
		if (maxPrimary == 0) {
			// Example: width unspecified, height 600, actual 4000x3000 gives 4000 * 0.2 = 800.
			double ratio = (double) maxSecondary / (double) actualSecondary;
			return (int) (actualPrimary * ratio);
		}

		if (maxSecondary == 0) {
			return maxPrimary;
		}

		// Both sides given: fit inside the box and keep the aspect ratio. Example: box 800x800,
		// actual 4000x3000 gives 800 for width; the height call (primary 800, actual 3000 against
		// 4000) gives 800 / (4/3) = 600.
		double ratio = (double) actualSecondary / (double) actualPrimary;
		int resized = maxPrimary;
		if (resized * ratio > maxSecondary) {
			resized = (int) (maxSecondary / ratio);
		}
		return resized;
	}

	/**
	 * 根据图片原始图和目标图的宽高，以及旋转角度，得到精确缩放，和根据exif信息的旋转的图片
	 * 
	 * @param src 原始图
	 * @param desiredWidth 期望宽度
	 * @param desiredHeight 期望高度
	 * @param rotate 旋转角度
	 * @return
	 */
	private static Bitmap considerExactScaleAndOrientation(Bitmap src,
			int desiredWidth, int desiredHeight, int rotate) {
		Matrix matrix = new Matrix();
		// 精确缩放
		float desiredAspect = calculateImageScale(src.getWidth(),
				src.getHeight(), desiredWidth, desiredHeight);
		if (Float.compare(desiredAspect, 1f) != 0) {
			matrix.setScale(desiredAspect, desiredAspect);
		}

		// 按exif信息旋转图片
		if (rotate != 0) {
			matrix.postRotate(rotate);
		}

		// createBitmap may hand back src itself, so src is recycled only when a new bitmap was
		// made; otherwise the returned bitmap would be unusable.
		Bitmap bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(),
				src.getHeight(), matrix, true);
		if (bitmap != src) {
			src.recycle();
		}

		return bitmap;
	}

	/**
	 * 计算原始图和目标图的宽高比，以及采样率
	 * 
	 * @param actualWidth 原始图宽
	 * @param actualHeight 原始图高
	 * @param desiredWidth 目标图宽
	 * @param desiredHeight 目标图高
	 * @return
	 */
	private static int calculateInSampleSize(int actualWidth, int actualHeight,
			int desiredWidth, int desiredHeight) {
		double widthRate = (double) actualWidth / (double) desiredWidth;
		double heightRate = (double) actualHeight / (double) desiredHeight;
		double rate = Math.min(widthRate, heightRate);
		float inSampleSize = 1f;

		// Largest power of two not above the smaller shrink ratio, so the decoded bitmap never
		// falls below the desired size. Example: 4000x3000 to 1000x750 gives ratio 4 and sample 4;
		// 3000x2000 to 1000x750 gives min(3, 2.67) and sample 2. Ratios under 2 give 1.
		while (inSampleSize * 2 <= rate) {
			inSampleSize *= 2;
		}

		return (int) inSampleSize;
	}

	/**
	 * 计算原图到目标图的缩放矩阵
	 * 
	 * @param actualWidth 原图宽
	 * @param actualHeight 原图高
	 * @param desiredWidth 目标宽
	 * @param desiredHeight 目标高
	 * @return 返回矩阵，如果返回1，则矩阵不变
	 */
	private static float calculateImageScale(int actualWidth, int actualHeight,
			int desiredWidth, int desiredHeight) {
		float widthRate = (float) actualWidth / (float) desiredWidth;
		float heightRate = (float) actualHeight / (float) desiredHeight;
		float desiredAspect;

		// resize the image
		int desiredImageWidth;
		int desiredImageHeight;

		// scale the image：宽高比均有效时按宽度缩放，否则按高度缩放
		if (!Float.isNaN(widthRate) && !Float.isNaN(heightRate)) {
			desiredImageWidth = desiredWidth;
			desiredImageHeight = (int) (actualHeight / widthRate);
		} else {
			desiredImageHeight = desiredHeight;
			desiredImageWidth = (int) (actualWidth / heightRate);
		}

		// Example: sampled 2000x1500 with desired 800x600 gives width rate 2.5, target 800x600 and
		// scale 0.4. When both sides already match, 1 is returned and no scale is set.
		if ((desiredImageWidth < actualWidth && desiredImageHeight < actualHeight)
				|| (desiredImageWidth != actualWidth && desiredImageHeight != actualHeight)) {
			desiredAspect = (float) desiredImageWidth
					/ (float) actualWidth;
		} else {
			desiredAspect = 1.0f;
		}
		return desiredAspect;
	}

	/**
	 * 根据文件地址，读取图片的大小
	 * 
	 * @param filePath 地址
	 * @return 如果成功，则返回对象，否则返回null
	 */
	private static BitmapFactory.Options getBitmapOptions(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only outWidth and outHeight are filled in; no pixels are decoded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		return options;
	}

	/**
	 * 根据文件地址，读取图片的旋转的角度
	 * 
	 * @param filePath 文件地址
	 * @return 旋转的角度，失败后，返回0
	 */
	private static int readPictureOrientation(String filePath) {
		int degree = 0;
		try {
			ExifInterface exif = new ExifInterface(filePath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Only the three pure rotations are mapped; any other orientation value leaves the
			// degree at 0.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}
}
