/*
 * Runs whole scans: actions on CRunScan, Start scan, then the scanner activity built from the
 * started intent, fed with frames that contain codes made here with ZXing, and the result handed
 * back to CRunScan's conditions and expressions. setUp gives each test a runtime with camera
 * permission and a CRunScan whose object data holds one 4x4 image. The last test renders the
 * scanner's layout to a bitmap to check the crosshair and button pixels.
 */
package Extensions;

import static Extensions.ScanExample.create;
import static Extensions.ScanExample.feed;
import static Extensions.ScanExample.handBack;
import static Extensions.ScanExample.runtime;
import static Extensions.ScanExample.scanner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import Actions.CActExtension;
import Banks.CImage;
import Banks.CImageBank;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import com.g2f2m.scanner.ZBarScannerActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** From Start scan through the scanner screen back to CRunScan, on frames made here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZBarScannerActivityTest
{
	/**
	 * Fills the 4x4 image under handle 3; the last check expects this colour at the crosshair's
	 * centre in image mode.
	 */
	private static final int IMAGE = 0xFF00FFFF;
	private CRunScan scan;

	@Before
	public void setUp()
	{
		runtime(true);
		CImageBank bank = new CImageBank();
		int[] pixels = new int[16];
		Arrays.fill(pixels, IMAGE);
		bank.images.put((short) 3, new CImage(4, 4, pixels));
		scan = create(bank, (short) 3);
	}

	private void act(int action, Object... params)
	{
		scan.action(action, new CActExtension(params));
	}

	private ZBarScannerActivity startScan()
	{
		act(CRunScan.ACTSTARTSCAN);
		return scanner();
	}

	private static Bitmap code(BarcodeFormat format, String text, int width, int height) throws WriterException
	{
		// The bitmap takes the matrix's own size, which can differ from the size asked for.
		BitMatrix matrix = new MultiFormatWriter().encode(text, format, width, height);
		Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
		for (int y = 0; y < matrix.getHeight(); y++)
			for (int x = 0; x < matrix.getWidth(); x++)
				bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
		return bitmap;
	}

	private void assertScanned(ZBarScannerActivity scanner, String text, String type)
	{
		// The scanner must have finished by itself before its result is handed back, and exactly
		// one OK event is expected.
		assertTrue(scanner.isFinishing());
		handBack(scan, scanner);
		assertEquals(List.of(CRunScan.CNDONSCANOK), scan.ho.pushedEvents);
		assertEquals(text, scan.expression(CRunScan.EXPRESULTSTRING).getString());
		assertEquals(type, scan.expression(CRunScan.EXPRESULTTYPE).getString());
	}

	@Test
	public void readsQrCode() throws WriterException
	{
		ZBarScannerActivity scanner = startScan();
		// A 200x200 code at (220,140) is centred in the 640x480 frame: 220+200+220 = 640 and
		// 140+200+140 = 480.
		feed(scanner, code(BarcodeFormat.QR_CODE, "hello", 200, 200), 220, 140);
		assertScanned(scanner, "hello", "QRCODE");
	}

	@Test
	public void scanModeReadsOnlyItsTypes() throws WriterException
	{
		// Blanks and the non-number "x" are expected to be skipped, leaving only 13 (EAN13), so
		// the QR code that follows is not read and the scanner keeps running.
		act(CRunScan.ACTSETSCANMODE, ", 13,,,x,");
		ZBarScannerActivity scanner = startScan();
		feed(scanner, code(BarcodeFormat.QR_CODE, "hello", 200, 200), 220, 140);
		assertFalse(scanner.isFinishing());
		feed(scanner, code(BarcodeFormat.EAN_13, "4006381333931", 300, 100), 170, 190);
		assertScanned(scanner, "4006381333931", "EAN13");
	}

	@Test
	public void readModeReadsUnderTheCrosshairOnly() throws WriterException
	{
		// The screen is 320x470 and a frame 640x480: this crosshair covers 40..320 x 20..163 of it.
		act(CRunScan.ACTSETREADMODE, 1);
		act(CRunScan.ACTSETCHPOS, 20, 20);
		act(CRunScan.ACTSETCHSIZE, 140, 140);
		ZBarScannerActivity scanner = startScan();
		Bitmap qr = code(BarcodeFormat.QR_CODE, "inside", 120, 120);
		// At (400,300) the code lies wholly outside the crop of 40..320 x 20..163; at (60,30) it
		// spans 60..180 x 30..150, inside it.
		feed(scanner, qr, 400, 300);
		assertFalse(scanner.isFinishing());
		feed(scanner, qr, 60, 30);
		assertScanned(scanner, "inside", "QRCODE");
	}

	@Test
	public void showToastShowsTheText() throws WriterException
	{
		act(CRunScan.ACTSETSHOWTOAST, 1);
		feed(startScan(), code(BarcodeFormat.QR_CODE, "toasted", 200, 200), 220, 140);
		assertEquals("toasted", ShadowToast.getTextOfLatestToast());
	}

	private static Bitmap draw(View view)
	{
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void screenShowsCrosshairAndButtonAsSet()
	{
		act(CRunScan.ACTSETCHPOS, 40, 60);
		act(CRunScan.ACTSETCHSIZE, 200, 100);
		act(CRunScan.ACTSETBORDERCOLOR, Color.YELLOW);
		act(CRunScan.ACTSETBORDERLENGTH, 30);
		act(CRunScan.ACTSETBORDERWIDTH, 6);
		act(CRunScan.ACTSETLASERCOLOR, Color.GREEN);
		act(CRunScan.ACTSETBTTEXT, "Stop");
		act(CRunScan.ACTSETBTTXTCOLOR, Color.WHITE);
		act(CRunScan.ACTSETBTTXTFONTSIZE, 20);
		act(CRunScan.ACTSETBTGRDCOLOR, Color.RED, Color.BLUE);
		act(CRunScan.ACTSETBTBRDCOLOR, Color.MAGENTA);
		ViewGroup layout = (ViewGroup) ((ViewGroup) startScan().findViewById(android.R.id.content)).getChildAt(0);
		Bitmap screen = draw(layout);
		// The rect is (40,60,240,160) with 30-pixel arms, 6 wide. (50,60) is on the top-left
		// horizontal arm, (40,80) on its vertical arm and (230,160) on the bottom-right horizontal
		// arm. (140,60) lies between the top arms, which end at 70 and start at 210, and (140,110)
		// is on the laser at the centre.
		assertEquals(Color.YELLOW, screen.getPixel(50, 60));
		assertEquals(Color.YELLOW, screen.getPixel(40, 80));
		assertEquals(Color.YELLOW, screen.getPixel(230, 160));
		assertNotEquals(Color.YELLOW, screen.getPixel(140, 60));
		assertEquals(Color.GREEN, screen.getPixel(140, 110));

		Button button = (Button) layout.getChildAt(2);
		assertEquals("Stop", button.getText().toString());
		assertEquals(Color.WHITE, button.getCurrentTextColor());
		assertEquals(20, button.getTextSize(), 0);
		Bitmap face = draw(button);
		// Sampling 6 pixels in stays clear of the 4-pixel border stroke, while (1, middle) falls
		// on it and must be magenta.
		int top = face.getPixel(6, 6), bottom = face.getPixel(6, face.getHeight() - 7);
		assertTrue(Color.red(top) > Color.blue(top) && Color.blue(bottom) > Color.red(bottom));
		assertEquals(Color.MAGENTA, face.getPixel(1, face.getHeight() / 2));

		act(CRunScan.ACTSETCHMODE, 1);
		// A second Start scan starts a new scanner. With image mode on, the 4x4 image is stretched
		// over the same rect, so its centre (140,110) shows IMAGE.
		assertEquals(IMAGE, draw(startScan().findViewById(android.R.id.content)).getPixel(140, 110));
	}
}
