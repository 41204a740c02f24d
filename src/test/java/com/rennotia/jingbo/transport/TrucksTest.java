package com.rennotia.jingbo.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.rennotia.jingbo.transport.model.ImageHolder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TrucksTest extends AppTestCase {

	/** A touch with one pointer per (x, y) pair, all on the y line given. */
	private static void touch(View v, int action, float y, float... xs) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = y;
		}
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void heldPhotoOpensAndTwoFingersZoomIt() {
		Drawable photo = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
				Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		ImageHolder.getInstance().setImage(photo);
		ImageView image = open(ImageDetailActivity.class).findViewById(R.id.imageView);
		assertSame(photo, image.getDrawable());
		touch(image, MotionEvent.ACTION_DOWN, 100, 100);
		touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200);
		touch(image, MotionEvent.ACTION_MOVE, 100, 100, 300);
		float[] m = new float[9];
		image.getImageMatrix().getValues(m);
		assertEquals(2f, m[Matrix.MSCALE_X], 0.001);
	}
}
