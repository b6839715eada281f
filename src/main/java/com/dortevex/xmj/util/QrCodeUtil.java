/*
 * Renders text as a QR code bitmap, optionally with a logo painted over its centre, and overlays
 * one bitmap near the bottom of another. Both QR builders ask ZXing's QRCodeWriter for a matrix at
 * high error correction with a one-module margin. They then turn each module into an opaque black
 * or white ARGB pixel. The static fields keep the sizes from the most recent call, and each call
 * rewrites them before using them.
 */
package com.dortevex.xmj.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.dortevex.xmj.R;

import java.util.Hashtable;

public class QrCodeUtil {
	private static int mQRImageWidth, mQRImageHeight;
	private static int IMAGE_HALFWIDTH = 50;

	public static Bitmap createQRImage(Context context, String urlText) {
		Bitmap bitmap = null;
		try {
			// The square side comes from a dimension resource and sets both the matrix size and
			// the bitmap size, so the pixel array has one entry per cell.
			mQRImageWidth = mQRImageHeight = context.getResources().getDimensionPixelSize(R.dimen.share_qr_image_width);

			Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8"); // 字符转码格式设置  
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H); // 容错级别设置  
			hints.put(EncodeHintType.MARGIN, 1); // 空白边距设置  
			BitMatrix bitMatrix = new QRCodeWriter().encode(urlText, BarcodeFormat.QR_CODE, mQRImageWidth, mQRImageHeight, hints);

			int[] pixels = new int[mQRImageWidth * mQRImageHeight];
			for (int y = 0; y < mQRImageHeight; y++) {
				for (int x = 0; x < mQRImageWidth; x++) {
					if (bitMatrix.get(x, y))
						pixels[y * mQRImageWidth + x] = 0xff000000;
					else pixels[y * mQRImageWidth + x] = 0xffffffff;
				}
			}

			bitmap = Bitmap.createBitmap(mQRImageWidth, mQRImageHeight, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, mQRImageWidth, 0, 0, mQRImageWidth, mQRImageHeight);
		} catch (WriterException e) {
			// On a WriterException the trace is printed and null is returned, so callers must
			// handle a null bitmap.
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Bitmap B to Bitmap A
	 */
	public static Bitmap compoundBitmap(Bitmap bitmapA, Bitmap bitmapB) {
		// Draws B onto a mutable copy of A, centred horizontally with its bottom edge 32 pixels
		// above A's bottom, and leaves A unchanged. For A at 400x400 and B at 100x50, B's top-left
		// corner lands at (150, 318).
		Bitmap newBitmap = bitmapA.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(newBitmap);
		Paint paint = new Paint();
		int widthA = bitmapA.getWidth();
		int heightA = bitmapA.getHeight();
		int widthB = bitmapB.getWidth();
		int heightB = bitmapB.getHeight();

		canvas.drawBitmap(bitmapB, (widthA / 2 - widthB / 2), (heightA - 32 - heightB), paint);

		canvas.save(Canvas.ALL_SAVE_FLAG);// 保存  
		canvas.restore();// 恢复  
		return newBitmap;
	}

	public static Bitmap createQRCodeWithLogo(String code, int width, Bitmap logoBm) {
		Bitmap bitmap = null;
		try {
			// The logo square is a fifth of the code's side: a width of 500 gives a half-width of
			// 50 and a 100x100 logo.
			IMAGE_HALFWIDTH = width / 10;

			Hashtable<EncodeHintType, Object> hst = new Hashtable<>();
			hst.put(EncodeHintType.CHARACTER_SET, "utf-8"); // 字符转码格式设置  
			hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H); // 容错级别设置  
			hst.put(EncodeHintType.MARGIN, 1); // 空白边距设置  
			BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, width, width, hst);

			int imageWidth = matrix.getWidth();
			int imageHeight = matrix.getHeight();

			int halfW = imageWidth / 2;
			int halfH = imageHeight / 2;

			Matrix m = new Matrix();
			// Separate x and y factors stretch a logo of any aspect ratio to exactly that square.
			float sx = (float) 2 * IMAGE_HALFWIDTH / logoBm.getWidth();
			float sy = (float) 2 * IMAGE_HALFWIDTH / logoBm.getHeight();
			m.setScale(sx, sy);// 设置缩放信息  
			//将logo图片按martix设置的信息缩放  
			logoBm = Bitmap.createBitmap(logoBm, 0, 0, logoBm.getWidth(), logoBm.getHeight(), m, false);

			int[] pixels = new int[width * width];
			for (int y = 0; y < width; y++) {
				for (int x = 0; x < width; x++) {
					// The strict bounds select an open square around the centre. With width 500
					// and half-width 50, x and y run from 201 to 299, and the logo is sampled from
					// offset 1 to 99. The high error-correction level set above gives the code
					// redundancy to recover the modules the logo hides.
					if (x > halfW - IMAGE_HALFWIDTH && x < halfW + IMAGE_HALFWIDTH && y > halfH - IMAGE_HALFWIDTH && y < halfH + IMAGE_HALFWIDTH) {
						// 该位置用于存放图片信息  
						// 记录图片每个像素信息  
						pixels[y * imageWidth + x] = logoBm.getPixel(x - halfW + IMAGE_HALFWIDTH, y - halfH + IMAGE_HALFWIDTH);
					} else {
						if (matrix.get(x, y)) {
							pixels[y * width + x] = 0xff000000;
						} else pixels[y * width + x] = 0xffffffff;
					}
				}
			}

			bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, width);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

}
