/*
 * Renders a heat map of the points held in a Store as a custom View. Each point adds a radial grey
 * disc into an intensity buffer, heatmapPrint, and the disc's size and brightness scale with its
 * intensity relative to store.getMax(). colorize() then maps each intensity byte through a
 * 256-entry color table into the displayed bitmap. A background thread does the full rebuild after
 * setStore() marks it running, then posts REFRESHMAPOK to a Handler that calls invalidate() on the
 * UI thread. onSizeChanged() must run setup() to allocate the buffers before any drawing, and
 * release() ends the thread loop, which then frees the bitmaps.
 */
package com.telnovik.heatmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class HeatMap1 extends View {
	private Bitmap heatmapBitmap;// 显示的位图
	private Context context;
	/**
	 * Gradient stops for the color table, at positions 0, 0.2, 0.5 and 0.9 of the 0-255 range, so
	 * every index from about 229 up gets the last color.
	 */
	private int[] COLORSRGB = { 0xFF0000FF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 };
	private float[] RGBPOS = { 0.f, 0.2f, 0.5f, 0.9f };
	
	/**
	 * Grey ramp that the discs are drawn with; refreshBitmap reads only the lowest byte of each
	 * pixel, so one channel carries the intensity.
	 */
	private int[] COLORSGREY = { -0x1000000, -0xbfbfc0, -0x7f7f80, -0x3f3f40,
			0xFFFFFFFF };
	private float[] GREYPOS = { 0.f, 0.25f, 0.5f, 0.75f, 1.f };
	
	/*RGB保存从0-255到16进制的颜色*/
	private int[] RGB = new int[256];
	private int[] GREY = new int[256];
	/*heatmap是用来转换成heatmapbitmap的数组*/
	private int[] heatmap;
	/**
	 * Accumulated intensity per pixel, with the same byte repeated in all four channels; only the
	 * low byte is read back.
	 */
	private int[] heatmapPrint;
	private Bitmap heatmapBitmapPrint;
	
	private Store store;
	
	private int mCanvasWidth, mCanvasHeight;
	private Bitmap.Config conf = Bitmap.Config.ARGB_8888;// 设置位图的颜色格式
	
	private static final int MAX_RADIUS = 70;
	/**
	 * Recomputed from store.getMax() on every full refresh; the single-point path reuses the last
	 * values.
	 */
	float radiusFactor = MAX_RADIUS;
	float greyFactor = 255;
	
	public static final int REFRESHMAPOK = 110;
	
	/**
	 * A Store passed in while the thread is busy is parked here; a later call overwrites it, so
	 * only the newest one waits.
	 */
	private boolean isWaiting =false;
	private Store waitStore;
	
	public HeatMap1(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The same temporary bitmap is drawn twice, once per table, and recycled once both tables
		// are read.
		Bitmap tmp = Bitmap.createBitmap(256, 1, conf);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		LinearGradient gradient = new LinearGradient(0, 0, 255, 0, COLORSRGB,
				RGBPOS, Shader.TileMode.CLAMP);
		paint.setShader(gradient);
		paint.setStyle(Paint.Style.FILL);
		Canvas canvas = new Canvas(tmp);		
		canvas.drawRect(0, 0, 256, 1, paint);
		tmp.getPixels(RGB, 0, 256, 0, 0, 256, 1);//把颜色保存到RGB数组中去
		
		gradient = new LinearGradient(0, 0, 255, 0, COLORSGREY, GREYPOS, Shader.TileMode.CLAMP);
		paint.setShader(gradient);
		canvas = new Canvas(tmp);		
		canvas.drawRect(0, 0, 256, 1, paint);
		tmp.getPixels(GREY, 0, 256, 0, 0, 256, 1);//把颜色保存到GREY数组中去
		
		tmp.recycle();	
		
		// The thread starts at once but only sleeps in 100 ms steps until setStore() calls
		// setRun().
		thread = new MyThread();
		thread.start();
		
		// Created on the constructing thread, so invalidate() runs there and not on the worker.
		mHandler  = new Handler(){			
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what ){
					case REFRESHMAPOK :
						invalidate();
						break;
				}
			}			
		};
		
		// Gives setup() a Store whose points it can clear before any setStore() call.
		if(store == null){
			store = new Store();
		}
	}
	
	class MyThread extends Thread{
		private boolean isRunning = false;
		private boolean isRelease = false;
		
		public void setRun(){
			isRunning = true;
		}
		
		public void setStop(){
			isRunning = false;
		}
		
		public boolean getIsRun(){
			return isRunning ;
		}
		
		public void  setRelease(){
			isRelease = true;
		}
		
		@Override
		public void run() {
			super.run();
			
			// On each pass while running: rebuild and colorize under the view lock, notify the UI,
			// then either take the parked Store and stay running for another pass, or stop.
			while(!isRelease){
				if(isRunning){
					synchronized (HeatMap1.this) {// setup() swaps the arrays on the UI thread under this lock
						refreshBitmap(true);
						colorize();
					}
					
					Message msg = mHandler.obtainMessage();
					msg.what = REFRESHMAPOK;
					mHandler.sendMessage(msg);
					
					//看能不能更新
					if(getIsWaiting()){
						store = waitStore;
						isWaiting =false;
					}else{
						isRunning = false;
					}
				}
				
				try {
					sleep(100);	//强行睡眠100毫秒吧
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// These bitmaps exist only if setup() has run, which happens on the first size change.
			heatmapBitmap.recycle();
			heatmapBitmap = null;
			heatmapBitmapPrint.recycle();
			heatmapBitmapPrint = null;
			heatmap = null;
			heatmapPrint = null;
			System.gc();
		}
	}
	
	private MyThread thread;//用一个单独的线程来转化数据啦
	private Handler mHandler;//线程刷新数据用
	
	
	private boolean getIsWaiting(){
		return this.isWaiting ;
	}
	
	/**
	 * Draws the colorized bitmap unscaled at the top-left corner; heatmapBitmap must already
	 * exist.
	 */
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		System.out.println("doDraw");
		
		System.out.println("height = "+ heatmapBitmap.getHeight()+"width = " + heatmapBitmap.getWidth()); 
		
		//没有对位图进行缩放
		canvas.drawBitmap(heatmapBitmap, 0, 0, null);	
	}
	
	/**根据视图大小新建位图和各个数组*/
	private synchronized void setup() {
		// The first call creates both bitmaps. Later calls scale the old ones to the new size and
		// then erase the intensity bitmap, so the intensity data restarts from zero. A 480x800
		// view gives arrays of 384000 ints.
		mCanvasWidth = getWidth();
		mCanvasHeight = getHeight();
		
		if (heatmapBitmap == null) {
			heatmapBitmap = Bitmap.createBitmap(mCanvasWidth, mCanvasHeight, conf);
			heatmapBitmapPrint = Bitmap.createBitmap(heatmapBitmap);
			heatmapBitmapPrint.eraseColor(0);
			
			heatmapPrint = new int[mCanvasWidth * mCanvasHeight];
			heatmap = new int[mCanvasWidth * mCanvasHeight];
			
			// Reading the erased bitmap fills both arrays with zero, which colorize() treats as
			// transparent.
			heatmapBitmapPrint.getPixels(heatmapPrint, 0, mCanvasWidth, 0, 0, mCanvasWidth, mCanvasHeight);
			heatmapBitmapPrint.getPixels(heatmap, 0, mCanvasWidth, 0, 0, mCanvasWidth, mCanvasHeight);
		}else{
			heatmapBitmap = Bitmap.createScaledBitmap(heatmapBitmap
					, mCanvasWidth, mCanvasHeight, true);
			heatmapBitmapPrint = Bitmap.createScaledBitmap(heatmapBitmapPrint
					, mCanvasWidth, mCanvasHeight, true);
			heatmapBitmapPrint.eraseColor(0);	
			
			heatmapPrint = new int[mCanvasWidth * mCanvasHeight];
			heatmap = new int[mCanvasWidth * mCanvasHeight];
			
			heatmapBitmapPrint.getPixels(heatmapPrint, 0, mCanvasWidth, 0, 0, mCanvasWidth, mCanvasHeight);
			heatmapBitmapPrint.getPixels(heatmap, 0, mCanvasWidth, 0, 0, mCanvasWidth, mCanvasHeight);
		}

		// Drops every point in the current store, since the intensity buffer was just cleared.
		store.getHeat().clear();
		invalidate();
		
	}
	
	public Store getStore() {
		return store;
	}
	
	public void setStore(Store npstore) {
		// While a rebuild is running the store is queued for the next pass; otherwise it is set at
		// once and the thread is woken.
		if(thread.getIsRun()){//如果工作中，进入等待
			waitStore = npstore;
			isWaiting = true;
		}else{
			store = npstore;
			thread.setRun();
		}
		
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**刷新位图数据
	 * @param isChange true 表示参数范围变化，需要重新计算*/
	private void refreshBitmap(boolean isChange){
		System.out.println("refreshBitmap");
			Paint paint = new Paint();
			if(isChange){// 参数范围变化，需要重新计算
				// For example, with max 10 a point of intensity 5 gets radius 35 and grey 127.
				radiusFactor = (float) MAX_RADIUS / store.getMax();
				greyFactor = 255f / store.getMax();
				if(heatmapBitmapPrint == null) {
					return;
				}
				heatmapBitmapPrint.eraseColor(0);
				heatmapBitmapPrint.getPixels(heatmapPrint, 0, mCanvasWidth, 0, 0, mCanvasWidth, mCanvasHeight);
				
				synchronized (store.getHeat()) {
					for (Heatpoint h:store.getHeat()) {// 画热点

						// get radius
						float rad = radiusFactor * h.intensity;
						// Radius is clamped to 20..84, so weak points stay visible and strong ones
						// stay bounded.
						if (rad <= 20) {
							rad = 20;
						} 
						if (rad > (MAX_RADIUS * 1.2)) {
							rad = (float) (MAX_RADIUS * 1.2);
						}

						// grey
						int grey = (int) (greyFactor * h.intensity);
						// Grey is clamped to 10..255 so it is a valid GREY index.
						if (grey <= 10) {
							grey = 10;
						}
						if (grey > 255) {
							grey = 255;
						}

						// add specific radial gradient to paint object
						int diameter = (int) (2*rad);
						
						
						// Square scratch bitmap that is one disc wide; a radius of 35 gives 70x70.
						Bitmap tmp = Bitmap.createBitmap(diameter, diameter, conf);
						Canvas c = new Canvas(tmp);
						
						//径向渐变，第一个是中心，第二个是最大半径，第三和第四形成辐射模式，覆盖使用CLAMP
						RadialGradient gradient =
								new RadialGradient(rad, rad, rad, GREY[grey], GREY[0],
										Shader.TileMode.CLAMP);
						
						paint.setShader(null);
						paint.setShader(gradient);
						c.drawColor(0);
						c.drawCircle((int)rad, (int)rad, rad, paint);
						
						// Shifts the scratch bitmap so the disc's center lands on the point (h.x,
						// h.y).
						int xoffset = h.x - (int)rad;
						int yoffset = h.y - (int)rad;
						for (int x = 0; x < diameter; ++x) {
							for (int y = 0; y < diameter; ++y) {
								int adjustedX = x + xoffset;
								int adjustedY = y + yoffset;
								// Pixels of the disc that fall outside the view are skipped.
								if (adjustedX > -1 && adjustedY > -1 
										&& adjustedX < mCanvasWidth && adjustedY < mCanvasHeight) {
									// The intensities add and saturate. For example, 100 + 60 =
									// 160 is stored as 0xA0A0A0A0, and any sum of 255 or more
									// becomes 0xFFFFFFFF.
									int tmpColor = 0xFF & heatmapPrint[mCanvasWidth * adjustedY + adjustedX]; 
									int gradientColor = 0xFF & tmp.getPixel(x, y);
									if (tmpColor + gradientColor >= 255) {
										heatmapPrint[mCanvasWidth * adjustedY + adjustedX] = 0xFFFFFFFF;
									}else {
										heatmapPrint[mCanvasWidth * adjustedY + adjustedX] = (((tmpColor + gradientColor) << 24) & 0xFF000000) + 
														(((tmpColor + gradientColor) << 16) & 0xFF0000) + (((tmpColor + gradientColor) << 8) & 0xFF00) +
														((tmpColor + gradientColor) & 0xFF);
									}
								}						
							}
						}
						tmp.recycle();
					}
				}
			}else { // 就画一个点
				// Adds only the newest point on top of the existing buffer, using the factors from
				// the last full refresh, with the radius and grey bounded from below only.
				Heatpoint h = store.getNewPoint();

					// get radius
					float rad = radiusFactor * h.intensity;
					if (rad <= 20) {
						rad = 20;
					} 
					int diameter = (int) (2*rad);
					
					// grey
					int grey = (int) (greyFactor * h.intensity);
					if (grey <= 10) {
						grey = 10;
					}
					
					Bitmap tmp = Bitmap.createBitmap(diameter, diameter, conf);
					Canvas c = new Canvas(tmp);
					
					//径向渐变，第一个是中心，第二个是最大半径，第三和第四形成辐射模式，覆盖使用CLAMP
					RadialGradient gradient =
							new RadialGradient(rad, rad, rad, GREY[grey], GREY[0],
									Shader.TileMode.CLAMP);
					paint.setShader(null);
					paint.setShader(gradient);
					c.drawColor(0);
					c.drawCircle((int)rad, (int)rad, rad, paint);
					
					int xoffset = h.x - (int)rad;
					int yoffset = h.y - (int)rad;
					for (int x = 0; x < diameter; ++x) {
						for (int y = 0; y < diameter; ++y) {
							int adjustedX = x + xoffset;
							int adjustedY = y + yoffset;
							if (adjustedX > -1 && adjustedY > -1 
									&& adjustedX < mCanvasWidth && adjustedY < mCanvasHeight) {
								int tmpColor = 0xFF & heatmapPrint[mCanvasWidth * adjustedY + adjustedX]; 
								int gradientColor = 0xFF & tmp.getPixel(x, y);
								if (tmpColor + gradientColor >= 255) {
									heatmapPrint[mCanvasWidth * adjustedY + adjustedX] = 0xFFFFFFFF;
								}else {
									heatmapPrint[mCanvasWidth * adjustedY + adjustedX] = (((tmpColor + gradientColor) << 24) & 0xFF000000) + 
													(((tmpColor + gradientColor) << 16) & 0xFF0000) + (((tmpColor + gradientColor) << 8) & 0xFF00) +
													((tmpColor + gradientColor) & 0xFF);
								}
							}						
						}
					}

					tmp.recycle();					
				}
				
				// Both paths end by copying the intensity buffer back into heatmapBitmapPrint.
				heatmapBitmapPrint.setPixels(heatmapPrint, 0, mCanvasWidth, 0, 0, mCanvasWidth, mCanvasHeight);
	}
	
	/**colorize函数，把灰度值映射为彩色*/
	private void colorize() {
		System.out.println("colorize");
		if (heatmapBitmap != null) {
			// If the view size changed since setup(), the buffers are rebuilt and colorize() runs
			// again on the new sizes.
			if (heatmapBitmap.getWidth() != mCanvasWidth 
					|| heatmapBitmap.getHeight() != mCanvasHeight) {	//位图尺寸与视图不一致
				setup();//重新构造位图
				colorize();
			}else {
				int length = heatmapPrint.length;

				for (int i = 0; i < length; ++i) {				
					int index = 0xFF & heatmapPrint[i];
					// Zero intensity stays fully transparent.
					if (index == 0) {
						heatmap[i] = 0x0;
					}else {
						// The table colors are opaque, so XOR with 0xFF000000 ^ (matchAlpha << 24)
						// leaves alpha equal to matchAlpha = index / 2 + 50. For example, index
						// 200 gives alpha 150, and the whole range is 50..177.
						int color = RGB[index];
						long alpha = 0xFF000000;
						int matchAlpha = index;
						matchAlpha /= 2;
						matchAlpha += 50;							
						alpha = (matchAlpha << 24) & 0xFF000000;
						alpha = 0xFF000000 ^ alpha;
						color = color ^ ((int)alpha);									
						heatmap[i] = color;
					}
				}
				
				// Publishes the result; onDraw shows it after the next invalidate().
				heatmapBitmap.setPixels(heatmap, 0, mCanvasWidth, 0, 0, mCanvasWidth, mCanvasHeight);
			}
		}
	}
	
	/** 
	 * 视图大小发生变化时调用。
	 * 调用 setup() 按新的大小重建或缩放位图
	 */
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setup();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	public void release(){
		// The worker sees this on its next loop check, within about 100 ms, and then frees the
		// bitmaps.
		thread.setRelease();// 释放系统资源，在Activity关闭时调用
	}
	
	//重绘监听器
	Store.OnRedrawListener listener = new Store.OnRedrawListener() {
		
		// Runs on whichever thread the Store calls it from. isChange chooses between a full
		// rebuild and adding only the newest point, and the view is redrawn afterward.
		@Override
		public void onReqRedraw(boolean isChange) {
			refreshBitmap(isChange);
			colorize();
			invalidate();
		}
	};
}
