package com.prilaren.utility;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

/**
 * Drawables the utility views use without a Context, drawn in code: a file-type icon is one
 * solid shape in a colour of its own, and LstHilightRec is a light background for black text.
 */
public class DrawableRes {
	public enum TResID {
		EResID_Folder, EResID_Up, EResID_Image, EResID_Audio, EResID_Package, EResID_WebTxt, EResID_Txt,
		EResID_LstHilightRec
	}

	private static final int ICON_SIZE = 32;

	public static Drawable getDrawable(TResID id) {
		switch (id) {
		case EResID_Folder:
			return icon(new RectShape(), 0xFFFFCA28);
		case EResID_Up:
			return icon(new OvalShape(), 0xFF8D6E63);
		case EResID_Image:
			return icon(new RectShape(), 0xFF43A047);
		case EResID_Audio:
			return icon(new OvalShape(), 0xFF8E24AA);
		case EResID_Package:
			return icon(new RectShape(), 0xFF6D4C41);
		case EResID_WebTxt:
			return icon(new OvalShape(), 0xFF1E88E5);
		case EResID_Txt:
			return icon(new RectShape(), 0xFFB0BEC5);
		default:
			return new ColorDrawable(0xFFFFF8DC);
		}
	}

	private static Drawable icon(Shape shape, int color) {
		ShapeDrawable oIcon = new ShapeDrawable(shape);
		oIcon.getPaint().setColor(color);
		oIcon.setIntrinsicWidth(ICON_SIZE);
		oIcon.setIntrinsicHeight(ICON_SIZE);
		return oIcon;
	}
}
