/*
 * Shows the drawable held by ImageHolder full screen and lets the user drag it with one finger and
 * pinch-zoom it with two. TouchListener keeps the image matrix: on each event it rebuilds matrix
 * from the matrix saved when the gesture started plus the current offset or scale, then applies it
 * to the view.
 */
package com.rennotia.jingbo.transport;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.rennotia.jingbo.transport.model.ImageHolder;

public class ImageDetailActivity extends BaseActivity {

	private ImageView imageView;

	private WindowManager wm;

	// 页面载入及触屏监听
	@Override
	protected void onConentViewLoad(ViewGroup container) {
		// 初始化视图模型
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		initLayoutMode(VIEW_MODE.NO_FOOTER);

		// Header 标题栏
		back_btn.setText("返回");
		setTitle("图片详情");

		// 设置内容页面
		inflater.inflate(R.layout.activity_image_detail, container);

		// Read by TouchListener's constructor for the screen size, so it must be set before the
		// listener is created below.
		wm = this.getWindowManager();
		imageView = (ImageView) findViewById(R.id.imageView);
		// CENTER shows the image unscaled until the first touch switches to MATRIX.
		imageView.setScaleType(ImageView.ScaleType.CENTER);

		Intent intent = getIntent();
		if (intent != null) {
			imageView.setImageDrawable(ImageHolder.getInstance().getImage());
		}

		imageView.setOnTouchListener(new TouchListener());
	}

	/**
	 * 触屏监听
	 */
	private final class TouchListener implements View.OnTouchListener {
		/** 记录是拖拉照片模式还是放大缩小照片模式 */
		private int mode = 0;// 初始状态
		/** 拖拉照片模式 */
		private static final int MODE_DRAG = 1;
		/** 放大缩小照片模式 */
		private static final int MODE_ZOOM = 2;

		/** 用于记录开始时候的坐标位置 */
		private PointF startPoint = new PointF();
		/** 用于记录拖拉图片移动的坐标位置 */
		private Matrix matrix = new Matrix();
		/** 用于记录图片要进行拖拉时候的坐标位置 */
		private Matrix currentMatrix = new Matrix();

		/** 两个手指的开始距离 */
		private float startDis;
		/** 两个手指的中间点 */
		private PointF midPoint;

		public TouchListener() {
			/** 设置开始状态 **/
			float w = wm.getDefaultDisplay().getWidth() / 2;
			float h = wm.getDefaultDisplay().getHeight() / 2;

			// Identity matrix with a translation of half the screen: on a 1080 by 1920 display w
			// is 540 and h is 960, moving the image's top left corner to those coordinates.
			float[] values = new float[] { 1f, 0f, w, 0f, 1f, h, 0f, 0f, 1f };

			startPoint.x = w;
			startPoint.y = h;

			Matrix fromMatrix = new Matrix();
			fromMatrix.setValues(values);
			imageView.setImageMatrix(fromMatrix);
		}

		/**
		 * 触屏监听
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			imageView.setScaleType(ImageView.ScaleType.MATRIX);

			// ACTION_MASK removes the pointer index so a second finger's down and up match
			// ACTION_POINTER_DOWN and ACTION_POINTER_UP.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			// 主点按下
			case MotionEvent.ACTION_DOWN:
				mode = MODE_DRAG;

				currentMatrix.set(imageView.getImageMatrix());
				startPoint.set(event.getX(), event.getY());

				// startPoint was just set to this touch, so both offsets are zero and matrix
				// starts equal to the saved one.
				float d_x = event.getX() - startPoint.x;
				float d_y = event.getY() - startPoint.y;

				matrix.set(currentMatrix);
				matrix.postTranslate(d_x, d_y);
				break;
			// 副点按下
			case MotionEvent.ACTION_POINTER_DOWN:
				mode = MODE_ZOOM;

				/** 计算两个手指间的距离 */
				startDis = distance(event);

				/** 计算两个手指间的中间点 */
				if (startDis > 10f) { // 两个手指并拢在一起的时候像素大于10
					midPoint = mid(event);
					currentMatrix.set(imageView.getImageMatrix());// 记录当前的缩放倍数
				} else {
					// fingers too close to measure a zoom from: no zoom until they lift
					mode = 0;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == MODE_DRAG) {
					float _d_x = event.getX() - startPoint.x; // 得到x轴的移动距离
					float _d_y = event.getY() - startPoint.y; // 得到y轴的移动距离
					matrix.set(currentMatrix);
					matrix.postTranslate(_d_x, _d_y);
				}
				// 放大缩放模式
				else if (mode == MODE_ZOOM) {
					float endDis = distance(event);// 结束距离
					if (endDis > 10f) { // 两个手指并拢在一起的时候像素大于10
						// Scale is relative to the gesture start: fingers 100 pixels apart that
						// move to 150 give 1.5, applied around the midpoint taken when the second
						// finger went down.
						float scale = endDis / startDis;// 得到缩放倍数
						matrix.set(currentMatrix);
						matrix.postScale(scale, scale, midPoint.x, midPoint.y);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				mode = 0;
				break;
			}
			// The matrix is applied after every event, and returning true consumes ACTION_DOWN so
			// later moves of this gesture reach the listener.
			imageView.setImageMatrix(matrix);
			return true;
		}

		/** 计算两个手指间的距离 **/
		private float distance(MotionEvent event) {
			float x = event.getX(1) - event.getX(0);
			float y = event.getY(1) - event.getY(0);
			/** 使用勾股定理返回两点之间的距离 **/
			return FloatMath.sqrt(x * x + y * y);
		}

		/** 计算两个手指间的中间点 **/
		private PointF mid(MotionEvent event) {
			float midX = (event.getX(1) + event.getX(0)) / 2;
			float midY = (event.getY(1) + event.getY(0)) / 2;
			return new PointF(midX, midY);
		}
	}
}
