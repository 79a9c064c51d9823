/*
 * Shows the back camera's preview under a crosshair overlay and a cancel button, and reads each
 * preview frame with ZXing until a code is found. onCreate turns the caller's intent extras into
 * the reader's format hints, an optional crosshair image and the button's look. onResume opens the
 * camera, and surfaceCreated records the surface; the preview starts only once both are in place,
 * from whichever call comes second. A decoded frame finishes the screen with RESULT_OK, the text
 * and a ZBar type name; camera failures, the button and Back finish it through cancel with
 * RESULT_CANCELED and an error number.
 */
package com.g2f2m.scanner;

import Extensions.CRunScan.ZBarConstants;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The scanner screen: the back camera's preview under a crosshair and a cancel button. Each
 * preview frame is read with ZXing until a code is found, and its text and ZBar type go back.
 */
public class ZBarScannerActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback
{
	/** ZBar's symbol numbers, their names, and ZXing's formats for them. */
	private static final int[] SYMBOLS = {8, 9, 12, 13, 25, 34, 35, 38, 39, 57, 64, 93, 128};
	/**
	 * NAMES and FORMATS run parallel to SYMBOLS by index, e.g. index 10 is 64, "QRCODE" and
	 * QR_CODE. All three must keep the same length and order, because formats are picked by
	 * SYMBOLS index and results are named through FORMATS.indexOf.
	 */
	private static final String[] NAMES = {"EAN8", "UPCE", "UPCA", "EAN13", "I25", "DATABAR",
			"DATABAR_EXP", "CODABAR", "CODE39", "PDF417", "QRCODE", "CODE93", "CODE128"};
	private static final List<BarcodeFormat> FORMATS = Arrays.asList(BarcodeFormat.EAN_8,
			BarcodeFormat.UPC_E, BarcodeFormat.UPC_A, BarcodeFormat.EAN_13, BarcodeFormat.ITF,
			BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.CODABAR,
			BarcodeFormat.CODE_39, BarcodeFormat.PDF_417, BarcodeFormat.QR_CODE,
			BarcodeFormat.CODE_93, BarcodeFormat.CODE_128);

	/**
	 * Hints are set once in onCreate, and decodeWithState reuses them for every frame.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	/**
	 * Null before onResume, when opening failed, and after onPause; startPreview waits while it is
	 * null.
	 */
	private Camera camera;
	/**
	 * The preview size read in onResume; onPreviewFrame takes the frame's width and height from
	 * it.
	 */
	private Camera.Size size;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed.
	 */
	private SurfaceHolder surface;
	/**
	 * A full-screen overlay whose width and height are the screen space the crosshair rect is
	 * given in.
	 */
	private View crosshair;
	/**
	 * Decoded only when cursorMode is true and a PNG came with the intent; when set, it is drawn
	 * instead of the corner lines.
	 */
	private Bitmap cursorImage;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		// SCAN_MODES, when given, holds the only ZBar symbols to read.
		int[] modes = intent.getIntArrayExtra(ZBarConstants.SCAN_MODES);
		// Keeps the formats in SYMBOLS order and ignores numbers not in SYMBOLS, e.g. modes {64,
		// 13} gives [EAN_13, QR_CODE].
		List<BarcodeFormat> formats = new ArrayList<>();
		for (int i = 0; i < SYMBOLS.length; i++)
		{
			int symbol = SYMBOLS[i];
			if (modes == null || Arrays.stream(modes).anyMatch(mode -> mode == symbol))
				formats.add(FORMATS.get(i));
		}
		// POSSIBLE_FORMATS limits which formats MultiFormatReader tries.
		reader.setHints(Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS, formats));

		byte[] png = intent.getByteArrayExtra("cursorImage");
		// Both must hold: with cursorMode false, a given image is ignored.
		if (intent.getBooleanExtra("cursorMode", false) && png != null)
			cursorImage = BitmapFactory.decodeByteArray(png, 0, png.length);

		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		crosshair = new View(this) {
			@Override
			protected void onDraw(Canvas canvas)
			{
				drawCrosshair(canvas);
			}
		};

		Button button = new Button(this);
		String text = intent.getStringExtra("ButtonText");
		button.setText(text == null ? "Cancel" : text);
		// A value never set (0) keeps the platform's default.
		int textColor = intent.getIntExtra("textColor", 0);
		if (textColor != 0) button.setTextColor(textColor);
		int textSize = intent.getIntExtra("textSize", 0);
		if (textSize != 0) button.setTextSize(textSize);
		// As with the text colour, 0 means unset, so a fully transparent black cannot be chosen
		// for these.
		int top = intent.getIntExtra("topColor", 0), bottom = intent.getIntExtra("botColor", 0);
		int border = intent.getIntExtra("borColor", 0);
		if ((top | bottom | border) != 0)
		{
			// A missing end takes the other end's colour, so one colour gives a flat fill: top RED
			// and bottom 0 gives {RED, RED}.
			GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
					new int[] {top != 0 ? top : bottom, bottom != 0 ? bottom : top});
			background.setStroke(4, border);
			button.setBackground(background);
		}
		// The button ends the scan with the same error number as Back.
		button.setOnClickListener(view -> cancel(1002, null));

		// Children stack in the order added: preview at the bottom, then crosshair, then button,
		// which the tests find as child 2.
		FrameLayout layout = new FrameLayout(this);
		layout.addView(preview);
		layout.addView(crosshair);
		layout.addView(button, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		setContentView(layout);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		try
		{
			// Camera.open() with no argument opens the first back-facing camera, gives null when
			// there is none, and throws when the camera cannot be opened; both cases end the scan
			// with 1001.
			camera = Camera.open();
		}
		catch (RuntimeException e)
		{
			cancel(1001, e.getMessage());
			return;
		}
		if (camera == null)
		{
			cancel(1001, "No back camera");
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		size = parameters.getPreviewSize();
		List<String> focusModes = parameters.getSupportedFocusModes();
		// Continuous focus is set only when the camera lists it, so setParameters is given a
		// supported mode.
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
		{
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			camera.setParameters(parameters);
		}
		// The callback is installed before the preview starts, so the first frame is already
		// decoded.
		camera.setPreviewCallback(this);
		// When the surface already exists, this call starts the preview; otherwise surfaceCreated
		// does it later.
		startPreview();
	}

	@Override
	protected void onPause()
	{
		if (camera != null)
		{
			// The callback goes before stopPreview and release, so no frame reaches onPreviewFrame
			// after the camera is released; nulling it makes startPreview wait for the next
			// onResume.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
		cancel(1002, null);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		surface = holder;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		surface = null;
	}

	private void startPreview()
	{
		// Either order of onResume and surfaceCreated works: the first of the two calls returns
		// here.
		if (camera == null || surface == null) return;
		try
		{
			camera.setPreviewDisplay(surface);
			camera.startPreview();
		}
		catch (IOException e)
		{
			cancel(1001, e.getMessage());
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		// An NV21 frame starts with its luminance, one byte a pixel.
		int left = 0, top = 0, right = size.width, bottom = size.height;
		if (getIntent().getBooleanExtra("readMode", false))
		{
			// Only the part under the crosshair, mapped from the screen to the frame.
			Rect r = crosshairRect();
			int width = crosshair.getWidth(), height = crosshair.getHeight();
			// The crop is clamped to the overlay and scaled proportionally, multiplying before
			// dividing. For a 320x470 screen, a 640x480 frame and a rect (20,20,160,160), it gives
			// left 20*640/320=40, top 20*480/470=20, right 320 and bottom 76800/470=163.
			left = Math.max(0, r.left) * size.width / width;
			top = Math.max(0, r.top) * size.height / height;
			right = Math.min(width, r.right) * size.width / width;
			bottom = Math.min(height, r.bottom) * size.height / height;
		}
		Result result;
		try
		{
			// The luminance source reads only the Y bytes inside the crop. A frame with no
			// readable code returns below, and the next frame tries again.
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
					data, size.width, size.height, left, top, right - left, bottom - top, false))));
		}
		catch (NotFoundException e)
		{
			return;
		}
		// The callback is dropped at once, so frames arriving before finish cannot set a second
		// result.
		camera.setPreviewCallback(null);
		if (getIntent().getBooleanExtra("toastMessage", false))
			Toast.makeText(this, result.getText(), Toast.LENGTH_SHORT).show();
		// The type is found by position, e.g. QR_CODE is at index 10 of FORMATS and gives
		// NAMES[10], "QRCODE".
		setResult(RESULT_OK, new Intent().putExtra(ZBarConstants.SCAN_RESULT, result.getText())
				.putExtra(ZBarConstants.SCAN_RESULT_TYPE, NAMES[FORMATS.indexOf(result.getBarcodeFormat())]));
		finish();
	}

	/**
	 * error is 1001 for camera failures and 1002 for the button or Back; info may be null.
	 */
	private void cancel(int error, String info)
	{
		setResult(RESULT_CANCELED, new Intent().putExtra(ZBarConstants.ERROR_NUMBER, error)
				.putExtra(ZBarConstants.ERROR_INFO, info));
		finish();
	}

	/** The crosshair in screen pixels: the rect given, else centred at a default size. */
	private Rect crosshairRect()
	{
		Rect rect = getIntent().getParcelableExtra("cursorRect");
		// With cursorAuto, or no rect, or an empty one, a centred square of two thirds of the
		// shorter side is used. On a 320x470 overlay, side is 213 and the rect is
		// (53,128,266,341).
		if (getIntent().getBooleanExtra("cursorAuto", false) || rect == null || rect.isEmpty())
		{
			int width = crosshair.getWidth(), height = crosshair.getHeight();
			int side = Math.min(width, height) * 2 / 3;
			rect = new Rect((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);
		}
		return rect;
	}

	private void drawCrosshair(Canvas canvas)
	{
		Rect r = crosshairRect();
		if (cursorImage != null)
		{
			// The image is stretched to fill the rect, and no lines are drawn.
			canvas.drawBitmap(cursorImage, null, r, null);
			return;
		}
		Intent intent = getIntent();
		// Unset extras give a length of 0, colour 0 (transparent) and stroke width 0, which Paint
		// draws as a hairline.
		int length = intent.getIntExtra("crossBorderLength", 0);
		Paint paint = new Paint();
		paint.setColor(intent.getIntExtra("crossBorderColor", 0));
		paint.setStrokeWidth(intent.getIntExtra("crossBorderWidth", 0));
		for (int x : new int[] {r.left, r.right})
			for (int y : new int[] {r.top, r.bottom})
			{
				// Arms point into the rect: positive from the left and top edges, negative from
				// the right and bottom. With a rect (40,60,240,160) and length 30, the top-left L
				// runs to (70,60) and (40,90).
				int dx = x == r.left ? length : -length, dy = y == r.top ? length : -length;
				canvas.drawLines(new float[] {x, y, x + dx, y, x, y, x, y + dy}, paint);
			}
		paint.setColor(intent.getIntExtra("crossLaserColor", 0));
		paint.setStrokeWidth(2);
		// The laser is one horizontal 2-pixel line across the rect's vertical centre.
		canvas.drawLine(r.left, r.centerY(), r.right, r.centerY(), paint);
	}
}
