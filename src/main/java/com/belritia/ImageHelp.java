/*
 * Loads images for the room screen. Backgrounds come from assets by map id. Label images are
 * either cut from a caller-supplied sheet or decoded from drawable resources, then redrawn through
 * a Matrix. loadBitmap and loadBitmap_EN share one type and index layout: types 0 and 1 crop fixed
 * rectangles, and type 2 picks one of two mode drawables. Only the rectangles and drawable names
 * differ between the two, and no state is kept between calls.
 */
package com.belritia;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.belritia.battle.BattleActivity;
import com.dalnedor.sm.R;

import java.io.IOException;
import java.io.InputStream;

public class ImageHelp {

	/**
	 * Returns null when the asset cannot be opened. The stream is closed in finally either way,
	 * and a close failure is only logged.
	 */
	public static Bitmap loadImage(AssetManager mgr, String filepath) {
		InputStream is = null;
		Bitmap bmp = null;
		try {
			is = mgr.open(filepath);
			bmp = BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return bmp;
	}

	public static Bitmap loadBitmap(int mapId, AssetManager mgr) {
		Bitmap bmp = null;

		// Ids 0 to 9 each name one background file. Any other id leaves bmp null, and that null is
		// returned.
		switch (mapId) {
		case 0:
			bmp = loadImage(mgr, "textures/background/wood.jpg");
			break;
		case 1:
			bmp = loadImage(mgr, "textures/background/bamboo.jpg");
			break;
		case 2:
			bmp = loadImage(mgr, "textures/background/beach.jpg");
			break;
		case 3:
			bmp = loadImage(mgr, "textures/background/cave.jpg");
			break;
		case 4:
			bmp = loadImage(mgr, "textures/background/cloud.jpg");
			break;
		case 5:
			bmp = loadImage(mgr, "textures/background/reed.jpg");
			break;
		case 6:
			bmp = loadImage(mgr, "textures/background/iceberg.jpg");
			break;
		case 7:
			bmp = loadImage(mgr, "textures/background/mountain.jpg");
			break;
		case 8:
			bmp = loadImage(mgr, "textures/background/river.jpg");
			break;
		case 9:
			bmp = loadImage(mgr, "textures/background/volcano.jpg");
			break;
		}
		return bmp;
	}

	/**
	 * Types 0 and 1 cut a rectangle from bmpFile given as x, y, width, height, so type 0 index 1
	 * is 69 by 16 at 359,252. Type 2 does not read bmpFile. The result is then redrawn through m
	 * with filtering, so a scale of 1.5 turns that 69 by 16 crop into about 104 by 24.
	 */
	public static Bitmap loadBitmap(Bitmap bmpFile, int type, int index, Matrix m) {
		Bitmap bmp = null;
		switch (type) {
		case 0:
			switch (index) {
			case 0:
				bmp = Bitmap.createBitmap(bmpFile, 280, 252, 69, 16);
				break;
			case 1:
				bmp = Bitmap.createBitmap(bmpFile, 359, 252, 69, 16);
				break;
			default:
				break;
			}
			break;
		case 1:
			switch (index) {
			case 0:
				bmp = Bitmap.createBitmap(bmpFile, 121, 312, 34, 16);
				break;
			case 1:
				bmp = Bitmap.createBitmap(bmpFile, 167, 312, 34, 16);
				break;
			case 2:
				bmp = Bitmap.createBitmap(bmpFile, 212, 312, 34, 16);
				break;
			case 3:
				bmp = Bitmap.createBitmap(bmpFile, 258, 312, 34, 16);
				break;
			}

			break;
		case 2:
			switch (index) {
			case 0:// 无限模式
				 // The break is inside the try, so a decode that throws skips it and control falls
				 // into case 1.
				 try {
				 bmp = BitmapFactory.decodeResource(BattleActivity.res,
				 R.drawable.mode_live);
				 break;
				 } catch (Exception e) {
						e.printStackTrace();
					}
				 // 加载失败时改用限时模式图片
			case 1:// 限时模式
				try {
					bmp = BitmapFactory.decodeResource(BattleActivity.res,
							R.drawable.mode_time);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}

			break;
		}
		bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
		return bmp;
	}

	/**
	 * Same type and index layout as loadBitmap, but with English rectangles whose widths vary by
	 * index (for example 64 for type 0 index 0 and 87 for index 1) and with the English mode
	 * drawables.
	 */
	public static Bitmap loadBitmap_EN(Bitmap bmpFile, int type, int index,
			Matrix m) {
		Bitmap bmp = null;
		switch (type) {
		case 0:
			switch (index) {
			case 0:
				bmp = Bitmap.createBitmap(bmpFile, 305, 249, 64, 18);
				break;
			case 1:
				bmp = Bitmap.createBitmap(bmpFile, 414, 249, 87, 18);
				break;
			}
			break;
		case 1:
			switch (index) {
			case 0:
				bmp = Bitmap.createBitmap(bmpFile, 193, 315, 25, 13);
				break;
			case 1:
				bmp = Bitmap.createBitmap(bmpFile, 228, 315, 47, 13);
				break;
			case 2:
				bmp = Bitmap.createBitmap(bmpFile, 282, 315, 40, 13);
				break;
			case 3:
				bmp = Bitmap.createBitmap(bmpFile, 330, 315, 53, 13);
				break;
			}

			break;
		case 2:
			switch (index) {
			case 0:// 无限模式
				 try {
				 bmp = BitmapFactory.decodeResource(BattleActivity.res,
				 R.drawable.en_survival_mode);
				 break;
				 } catch (Exception e) {
						e.printStackTrace();
					}
				 // 加载失败时改用限时模式图片
			case 1:// 限时模式
				try {
					bmp = BitmapFactory.decodeResource(BattleActivity.res,
							R.drawable.en_time_mode);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}

			break;
		}
		bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
		return bmp;
	}

}
