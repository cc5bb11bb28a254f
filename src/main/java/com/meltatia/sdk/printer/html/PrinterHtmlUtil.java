/*
 * Renders an HTML string to a bitmap inside an invisible overlay WebView, then either sends that
 * bitmap to a receipt printer or hands it back to the caller. A public entry method sets
 * PrinterDeviceImpl.htmlWorking and builds a fresh private instance holding the context, the
 * listener and an optional printer handle. That constructor has already created the hidden dialog
 * that hosts the WebView, and the instance then starts loading the page. Picture callbacks or a
 * 500 ms timer trigger a single wvDraw, which captures the full page, picks a print route from the
 * device type and reports a result code through listenerState.
 */
package com.meltatia.sdk.printer.html;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.Build;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meltatia.POSTerminal;
import com.meltatia.apiadapter.aidl.IApiAdapterService;
import com.meltatia.printer.PrinterHtmlListener;
import com.meltatia.sdk.common.Common;
import com.meltatia.sdk.impl.POSTerminalImpl;
import com.meltatia.sdk.printer.impl.PrinterDeviceImpl;
import com.meltatia.sdk.util.Debug;
import com.msprintsdk.PrintCmd;
import com.msprintsdk.UsbDriver;
import com.msprintsdk.UtilsTools;
import com.tx.printlib.UsbPrinter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Public instances act only as entry points; the per-job fields are used on the private instances
 * the entry methods create.
 */
public class PrinterHtmlUtil implements PrintHtmlInterface {

	private static final String APP_VERSION = "PrinterHtmlUtil-V1.0.6";
	private static final String TAG = "PrinterHtmlUtil";
	private WebView mWebView;
	private PrinterHtmlListener listener;
	private AlertDialog dialog;
	/**
	 * Printer-ready image bytes for the D3/W22 route, which partPrint splits into pieces.
	 */
	private byte[] htmlBytes;
	/**
	 * Largest byte count passed to one apiAdapterService.write call.
	 */
	private static final int PART_LENGTH = 5400;

	// 调试
	private long startTime;
	/**
	 * Set on the first onNewPicture callback so the timer log can show how long after it the
	 * fallback draw ran; startTime marks the job start for the total-time logs.
	 */
	private long firstOnNewPictureTime;

	public PrinterHtmlUtil() {
		Log.d(TAG, "PrinterHtmlUtil(),VERSION=" + APP_VERSION);
	}

	/**
	 * With API 23+ and no overlay permission, it opens the permission screen and returns before
	 * any WebView or dialog exists. Otherwise it enables whole-document drawing before the WebView
	 * is created, as that call requires, then builds the dialog and hides it.
	 */
	private PrinterHtmlUtil(Context context, PrinterHtmlListener listener) {

		this.context = context;
		this.listener = listener;
		// 兼容android 6.0以上的版本
		if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(context)) {
			Log.d(TAG, "PrinterHtmlUtil( setting system alert window permission");
			Intent intent_alert = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
			intent_alert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			((Activity) context).startActivityForResult(intent_alert, 1);
			return;
		} else {
			// 启用整页绘制，以便截取完整的Web视图
			enableSlow();
			setDialog(context);
			dialogHide();
		}
		Log.d(TAG, "PrinterHtmlUtil(Context context, PrinterHtmlListener listener),VERSION=" + APP_VERSION);
	}

	// 添加的userApiAdapterService 的构造函数
	private PrinterHtmlUtil(Context context, PrinterHtmlListener listener, IApiAdapterService apiAdapterService) {
		this.apiAdapterService = apiAdapterService;
		this.context = context;
		this.listener = listener;
		// 兼容android 6.0以上的版本
		if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(context)) {
			Log.d(TAG, "PrinterHtmlUtil( setting system alert window permission");
			Intent intent_alert = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
			intent_alert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			((Activity) context).startActivityForResult(intent_alert, 1);
			return;
		} else {
			// 启用整页绘制，以便截取完整的Web视图
			enableSlow();
			setDialog(context);
			dialogHide();
		}
		Log.d(TAG, "PrinterHtmlUtil(Context context, PrinterHtmlListener listener),VERSION=" + APP_VERSION);
	}

	/**
	 * Same flow, keeping the UsbPrinter used for the saved-PNG route on API 25 and below.
	 */
	private PrinterHtmlUtil(Context context, PrinterHtmlListener listener, UsbPrinter usbPrinter) {
		this.usbPrinter = usbPrinter;
		this.context = context;
		this.listener = listener;
		// 兼容android 6.0以上的版本
		if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(context)) {
			Log.d(TAG, "PrinterHtmlUtil( setting system alert window permission");
			Intent intent_alert = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
			intent_alert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			((Activity) context).startActivityForResult(intent_alert, 1);
			return;
		} else {
			// 启用整页绘制，以便截取完整的Web视图
			enableSlow();
			setDialog(context);
			dialogHide();
		}
		Log.d(TAG, "PrinterHtmlUtil(Context context, PrinterHtmlListener listener),VERSION=" + APP_VERSION);
	}

	/**
	 * Same flow, keeping the UsbDriver used for the raw-pixel route on API 26 and above.
	 */
	private PrinterHtmlUtil(Context context, PrinterHtmlListener listener, UsbDriver msUsbPrinter) {
		this.msUsbPrinter = msUsbPrinter;
		this.context = context;
		this.listener = listener;
		// 兼容android 6.0以上的版本
		if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(context)) {
			Log.d(TAG, "PrinterHtmlUtil( setting system alert window permission");
			Intent intent_alert = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
			intent_alert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			((Activity) context).startActivityForResult(intent_alert, 1);
			return;
		} else {
			// 启用整页绘制，以便截取完整的Web视图
			enableSlow();
			setDialog(context);
			dialogHide();
		}
		Log.d(TAG, "PrinterHtmlUtil(Context context, PrinterHtmlListener listener),VERSION=" + APP_VERSION);
	}

	@Override
	public void printHTML(Context context, String html, PrinterHtmlListener listener) {
		// Set before construction, so the flag is already on while the hidden dialog and WebView
		// are built; listenerState turns it off.
		PrinterDeviceImpl.htmlWorking = true;
		PrinterHtmlUtil printerHtmlUtil = new PrinterHtmlUtil(context, listener);
		printerHtmlUtil.printHTML(html);
	}

	@Override
	public void convert2Image(Context context, String html, PrinterHtmlListener listener) {
		PrinterDeviceImpl.htmlWorking = true;
		PrinterHtmlUtil printerHtmlUtil = new PrinterHtmlUtil(context, listener);
		printerHtmlUtil.convert2Image(html);
	}

	// 上面两个方法的重载(USB)
	public void printHTML(Context context, String html, PrinterHtmlListener listener, IApiAdapterService apiAdapterService) {
		PrinterDeviceImpl.htmlWorking = true;
		// The device handle travels with the new instance; this entry-point instance keeps none of
		// it.
		PrinterHtmlUtil printerHtmlUtil = new PrinterHtmlUtil(context, listener, apiAdapterService);
		printerHtmlUtil.printHTML(html);
	}

	public void printHTML(Context context, String html, PrinterHtmlListener listener, UsbPrinter usbPrinter) {
		PrinterDeviceImpl.htmlWorking = true;
		PrinterHtmlUtil printerHtmlUtil = new PrinterHtmlUtil(context, listener, usbPrinter);
		printerHtmlUtil.printHTML(html);
	}

	public void printHTML(Context context, String html, PrinterHtmlListener listener, UsbDriver usbDriver) {
		PrinterDeviceImpl.htmlWorking = true;
		PrinterHtmlUtil printerHtmlUtil = new PrinterHtmlUtil(context, listener, usbDriver);
		printerHtmlUtil.printHTML(html);
	}

	private Context context;
	/**
	 * Guards wvDraw so the timer path and the third-callback path draw at most once per job.
	 */
	private boolean wvDrawing = false;
	private UsbPrinter usbPrinter;
	private UsbDriver msUsbPrinter;
	private IApiAdapterService apiAdapterService;

	@SuppressLint("NewApi")
	private void enableSlow() {
		if (Build.VERSION.SDK_INT >= 21) {
			// Lets draw() render the whole document rather than only the visible part, so the
			// captured bitmap covers the full page.
			WebView.enableSlowWholeDocumentDraw();
		}
	}

	private void printHTML(String html) {
		startTime = System.currentTimeMillis();
		initWebView(html, true);
	}

	private void convert2Image(String html) {
		startTime = System.currentTimeMillis();
		initWebView(html, false);
	}

	/**
	 * Sizes the WebView to the printer's line width, loads the HTML and installs listeners that
	 * lead to one wvDraw. isPrintJob selects printing or returning the bitmap, and picks failure
	 * code 0 or 2.
	 */
	private void initWebView(final String html, final boolean isPrintJob) {
		try {
			Log.d(TAG, "onNewPicture initWebView Thread.currentThread();" + Thread.currentThread());
			ViewGroup.LayoutParams lp;
			lp = mWebView.getLayoutParams();
			lp.width = PrinterBitmapUtil.LINE_DOTS;
			// 以下机型使用576宽度
			String type = Common.getType();
			String serialNumber = POSTerminal.getInstance(POSTerminalImpl.getAndoridContext()).getTerminalSpec().getSerialNumber();
			// Types in this list, plus any serial number containing 02H1, use a 576-dot line;
			// every other device keeps LINE_DOTS. wvDraw splits the same list differently to
			// choose the print route.
			if ("D3".equalsIgnoreCase(type) || "D22".equalsIgnoreCase(type) || "rk3288".equalsIgnoreCase(type) || "W22".equalsIgnoreCase(type) || "03H1".equalsIgnoreCase(type) || serialNumber.contains("02H1") || "02H2".equalsIgnoreCase(type) || "04H2".equalsIgnoreCase(type) || type.equalsIgnoreCase("01H2") || type.equalsIgnoreCase("03H2")) {
				lp.width = 576;
			}
			// Only the width is fixed; the height grows with the content so the page can be
			// captured whole.
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			mWebView.setLayoutParams(lp);
			mWebView.setInitialScale(100);
			// 设置html格式数据
			mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView webView, java.lang.String s) {
					super.onPageFinished(webView, s);
					//MeasureSpec希望子View以多大的尺寸放置在父View中
					int width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
					int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
					mWebView.measure(width, height);
				}
			});
			// Reset before the listener is attached, so the first draw of this job passes the
			// guard.
			wvDrawing = false;
			mWebView.setPictureListener(new WebView.PictureListener() {
				private WebView realtimeWebView = null;
				// 实际上WebView的onNewPicture()方法可能一次也不被调用，二次被调用，三次被调用，或者多次被调用
				// 也有近似一直调用（对于html代码过于复杂而言），具体由硬件设备性能、WebView组件本身的性能和参数设置性能决定
				private int actionCount = 0;
				// 500毫秒后检测...
				Timer timer = new Timer();
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						// 若已有new Picture到了，时间到了2次也不检查，强制draw结束任务
						actionCount = 999;
						timer.cancel();
						Log.d(TAG, "onNewPicture Time task," + (System.currentTimeMillis() - firstOnNewPictureTime) + " ms," + Thread.currentThread());
						// The WebView is drawn on the UI thread, not on the timer's.
						realtimeWebView.post(new Runnable() {
							@Override
							public void run() {
								wvDraw(realtimeWebView, isPrintJob);
							}
						});
					}
				};

				@Override
				public void onNewPicture(WebView view, Picture picture) {

					Log.d(TAG, "onNewPicture,actionCount=" + actionCount + ",view.getWidth()=" + view.getWidth() + " ---- view.getContentHeight()=" + view.getContentHeight());
					// The first callback records the start time and arms a 500 ms fallback timer.
					// The third cancels the timer and draws. Whichever fires first wins, and
					// wvDraw's guard stops a second draw.
					if (actionCount == 0) {
						firstOnNewPictureTime = System.currentTimeMillis();
						realtimeWebView = view;
						timer.schedule(task, 500);
					}
					if (actionCount == 2) {
						timer.cancel();
						Log.d(TAG, "onNewPicture Time " + (System.currentTimeMillis() - startTime) + " ms");
						wvDraw(view, isPrintJob);
					}
					actionCount++;
				}
			});
		} catch (Exception e) {
			Debug.debug(e.getMessage());
			// No WebView (no overlay permission yet) or a failed setup ends the job as failed.
			listenerState(isPrintJob ? 0 : 2, null);
		}
	}

	/**
	 * Captures the WebView into a bitmap and delivers it. Being synchronized, together with the
	 * wvDrawing check, means a second caller returns without drawing.
	 */
	private synchronized void wvDraw(WebView webView, boolean isPrintJob) {

		Log.d(TAG, "wvDraw wvDrawing=" + wvDrawing);
		if (wvDrawing) {
			return;
		}

		wvDrawing = true;

		long start = System.currentTimeMillis();

		// 获取web长宽
		int webWidth = webView.getWidth();
		//重新测绘
		webView.measure(0, 0);
		// measure(0, 0) is an UNSPECIFIED spec on both axes, so the measured height is the full
		// content height and can exceed the screen for a long receipt.
		int webHeight = webView.getMeasuredHeight();
		Log.d(TAG, "wvDraw webView.getMeasuredHeight()=" + webHeight);

		// 建立一个相同大小的界面
		Bitmap srcBitmap = Bitmap.createBitmap(webWidth, webHeight, Bitmap.Config.ARGB_8888);
		// 用指定的画布来画
		Canvas canvas = new Canvas(srcBitmap);
		// 像界面一样画
		webView.draw(canvas);
		// 图片画完

		Log.d(TAG, "bmpReady = " + (System.currentTimeMillis() - start));
		if (isPrintJob) {
			try {
				Log.d(TAG, "bitmap getWidth=" + srcBitmap.getWidth() + ", bitmap getHeight=" + srcBitmap.getHeight());

				String type = Common.getType();
				String serialNumber = POSTerminal.getInstance(POSTerminalImpl.getAndoridContext()).getTerminalSpec().getSerialNumber();
				// D3 and W22 go through the adapter service: the bitmap becomes printer bytes that
				// are sent in PART_LENGTH pieces.
				if ("D3".equalsIgnoreCase(type) || "W22".equalsIgnoreCase(type)) {
					htmlBytes = PrinterBitmapUtil.getImageBytes(srcBitmap);

					Log.d(TAG, "htmlBytes.length = " + htmlBytes.length
					);
					partPrint(htmlBytes);
				} else if ("D22".equalsIgnoreCase(type) || "rk3288".equalsIgnoreCase(type) || "03H1".equalsIgnoreCase(type) || serialNumber.contains("02H1") || "02H2".equalsIgnoreCase(type) || "04H2".equalsIgnoreCase(type) || type.equalsIgnoreCase("01H2") || type.equalsIgnoreCase("03H2")) {
					// On API 25 and below the image goes through a PNG file. On newer releases the
					// bitmap is made black and white and its ARGB pixels are sent as a print
					// command.
					if (Build.VERSION.SDK_INT <= 25) {
						String imagePath = saveBitmap(srcBitmap);
						usbPrinter.printImage(imagePath);
					} else {
						srcBitmap = UtilsTools.convertToBlackWhite(srcBitmap);
						// 取得图片的宽和高
						int width = srcBitmap.getWidth();
						int height = srcBitmap.getHeight();
						// 将bitmap放至数组中，意味着bitmap的宽，高，长宽下的个数像素点
						int[] pixels = new int[width * height];
						srcBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
						// 图片打印
						msUsbPrinter.write(PrintCmd.PrintDiskImagefile(pixels, width, height));
					}
				} else {
					// All other devices use the generic PrinterBitmapUtil route.
					PrinterBitmapUtil.printBitmap(srcBitmap, 0, 0, true, 200);
				}
				Log.d(TAG, "printBitmapEnd,use time " + (System.currentTimeMillis() - startTime) + " ms");
				// Reached only when the chosen route returned without throwing; any exception
				// reports code 0 instead.
				listenerState(1, srcBitmap);
			} catch (Exception e) {
				Debug.debug(e.getMessage());
				listenerState(0, srcBitmap);
			} finally {
				// Runs on success and failure alike, so the overlay window is removed whether or
				// not the print worked.
				mWebView = null;
				dialog.dismiss();
				dialog = null;
			}
		} else {
			Log.d(TAG, "only wvDraw use time " + String.valueOf(System.currentTimeMillis() - start) + " ms");
			try {
				// Code 3 hands the bitmap to onGet; if the listener throws, code 2 is sent with
				// the same bitmap.
				listenerState(3, srcBitmap);
			} catch (Exception e) {
				listenerState(2, srcBitmap);
			} finally {
				mWebView = null;
				dialog.dismiss();
				dialog = null;
			}
		}
	}

	/**
	 * Sends the image bytes through the adapter service. A RemoteException propagates to wvDraw,
	 * which reports it as code 0.
	 */
	private void partPrint(byte[] htmlBytes) throws RemoteException {
		// Splits the image bytes into writes of at most PART_LENGTH bytes. For example, 12000
		// bytes gives remainder 1200 and totalCount 3, so the writes are 5400, 5400 and 1200 bytes.
		int remainder = htmlBytes.length % PART_LENGTH;
		Debug.debug("<<<<<printer remainder : " + remainder);
		int totalCount = 0;
		if (remainder == 0) {
			totalCount = htmlBytes.length / PART_LENGTH;
		} else {
			totalCount = (htmlBytes.length / PART_LENGTH + 1);
		}
		Log.d(TAG, "PrinterHtmlUtil(apiAdapterService)222222" + apiAdapterService + Thread.currentThread().getId());
		// Arrays of PART_LENGTH bytes or fewer go in one write. For example, 10800 bytes gives
		// remainder 0 and totalCount 2, so two full 5400-byte writes are made.
		if (htmlBytes.length > PART_LENGTH) {
			for (int i = 0; i < totalCount;) {
				byte[] temp = new byte[PART_LENGTH];
				// i is advanced before the copy, so the offset is (i - 1) * PART_LENGTH. Only the
				// last pass uses the remainder length, when there is one.
				if (++i == totalCount && remainder != 0) {
					temp = new byte[remainder];
				}
				System.arraycopy(htmlBytes, (i - 1) * PART_LENGTH, temp, 0, temp.length);
				apiAdapterService.write(temp, temp.length);
			}
		} else {
			apiAdapterService.write(htmlBytes, htmlBytes.length);
		}
	}

	private void listenerState(int flag, Bitmap bitmap) {
		// Cleared before the null check, so htmlWorking is released even when no listener was
		// given.
		PrinterDeviceImpl.htmlWorking = false;
		if (listener == null) {
			return;
		}
		// Codes 0, 1 and 4 go to onFinishPrinting, and 2 and 3 go to onGet with the bitmap; other
		// values are ignored.
		switch (flag) {
		case 1:
			listener.onFinishPrinting(1);
			break;
		case 2:
			listener.onGet(bitmap, 2);
			break;
		case 3:
			listener.onGet(bitmap, 3);
			break;
		case 0:
			listener.onFinishPrinting(0);
			break;
		case 4:
			listener.onFinishPrinting(4);
			break;
		default:
			break;
		}

	}

	/**
	 * Creates the WebView and an AlertDialog around it from the application context. The window
	 * type is a system overlay so the dialog can show without an activity window, which is why the
	 * constructors check the overlay permission first.
	 */
	private void setDialog(Context context) {

		mWebView = new WebView(context.getApplicationContext());
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setVerticalScrollBarEnabled(false);

		dialog = new AlertDialog.Builder(context.getApplicationContext()).create();
		dialog.setView(mWebView);
		dialog.setCanceledOnTouchOutside(false);
		int windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		// API 26 and above require TYPE_APPLICATION_OVERLAY for app overlay windows; older
		// releases use TYPE_SYSTEM_ALERT.
		if (Build.VERSION.SDK_INT >= 26) {
			windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		}
		dialog.getWindow().setType(windowType);
		// Showing the dialog attaches the WebView to a window, so it lays out and draws.
		dialog.show();
	}

	/**
	 * Keeps the dialog shown but invisible, with no dimming of what lies behind it.
	 */
	private void dialogHide() {
		// 窗口完全透明
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.alpha = 0.00f;
		// 背景变暗程度为0
		params.dimAmount = 0.00f;
		dialog.getWindow().setAttributes(params);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	/**
	 * Writes the bitmap as PNG to a fixed printimg.png in the app files directory, replacing any
	 * earlier file, and returns its path. On a write failure it logs the error and still returns
	 * the path.
	 */
	public String saveBitmap(Bitmap bitmap) {
		File file = new File(context.getFilesDir() + "/printimg.png");

		if (file.exists()) {
			file.delete();
		}

		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			Debug.debug(e.getMessage());
		}
		String path = file.getPath();
		Debug.debug("saveBitmap path =" + path);
		return path;
	}
}
