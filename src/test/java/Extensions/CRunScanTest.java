/*
 * Drives CRunScan as the runtime would under Robolectric, using the ScanExample helpers to set up
 * the runtime, create the extension and hand results back. Each test performs actions, then checks
 * the pushed conditions, the expressions and the intent of the activity started, if any.
 */
package Extensions;

import static Extensions.ScanExample.create;
import static Extensions.ScanExample.handBack;
import static Extensions.ScanExample.runtime;
import static Extensions.ScanExample.scanner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Actions.CActExtension;
import Banks.CImage;
import Banks.CImageBank;
import Runtime.MMFRuntime;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import com.g2f2m.scanner.ZBarScannerActivity;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** CRunScan as the runtime drives it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CRunScanTest
{
	/**
	 * Holds no parameters, so any parameter read from it fails with an index error.
	 */
	private static final CActExtension NO_PARAMS = new CActExtension();

	@Test
	public void withoutCameraStartScanFiresError()
	{
		MMFRuntime runtime = runtime(true);
		// This overrides the camera feature that runtime(true) has just turned on, so it must come
		// after that call.
		shadowOf(runtime.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		CRunScan scan = create(new CImageBank());
		scan.action(CRunScan.ACTSTARTSCAN, NO_PARAMS);
		assertEquals(List.of(CRunScan.CNDONSCANERROR), scan.ho.pushedEvents);
		// Error 1004 is expected when there is no camera, and no scanner activity is started.
		assertEquals(1004, scan.expression(CRunScan.EXPERROR).getInt());
		assertNull(shadowOf(runtime).getNextStartedActivity());
	}

	@Test
	public void startScanNeedsCameraPermission()
	{
		// The stub's askForPermission denies at once whatever is not held, so the first start
		// launches nothing; after the grant, the same action starts the scanner.
		MMFRuntime runtime = runtime(false);
		CRunScan scan = create(new CImageBank());
		scan.action(CRunScan.ACTSTARTSCAN, NO_PARAMS);
		assertNull(shadowOf(runtime).getNextStartedActivity());
		shadowOf(runtime.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		scan.action(CRunScan.ACTSTARTSCAN, NO_PARAMS);
		assertEquals(ZBarScannerActivity.class.getName(),
				shadowOf(runtime).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void crosshairImageAndRectReachTheScanner()
	{
		MMFRuntime runtime = runtime(true);
		// The rect is expected in screen pixels scaled by these factors: position (10,20) and size
		// (100,40) give left 10*2=20, top 20*0.5=10, right 110*2=220 and bottom 60*0.5=30.
		runtime.scaleX = 2;
		runtime.scaleY = 0.5f;
		CImageBank bank = new CImageBank();
		bank.images.put((short) 5, new CImage(1, 1, new int[] {Color.RED}));
		bank.images.put((short) 7, new CImage(2, 1, new int[] {Color.BLUE, Color.GREEN}));
		CRunScan scan = create(bank, (short) 5, (short) 7);
		// Parameter 1 picks the second stored handle, 7, so the PNG should hold the 2x1 blue-green
		// image.
		scan.action(CRunScan.ACTSETCHIMAGE, new CActExtension(1));
		scan.action(CRunScan.ACTSETCHPOS, new CActExtension(10, 20));
		scan.action(CRunScan.ACTSETCHSIZE, new CActExtension(100, 40));
		scan.action(CRunScan.ACTSTARTSCAN, NO_PARAMS);

		Intent intent = shadowOf(runtime).getNextStartedActivity();
		byte[] png = intent.getByteArrayExtra("cursorImage");
		Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(2, image.getWidth());
		assertEquals(Color.BLUE, image.getPixel(0, 0));
		assertEquals(Color.GREEN, image.getPixel(1, 0));
		assertEquals(new Rect(20, 10, 220, 30), intent.getParcelableExtra("cursorRect"));
	}

	@Test
	public void backCancelsOnceAndRestoresTheBackOption()
	{
		MMFRuntime runtime = runtime(true);
		// Bit 0x800 is expected to be cleared while the scanner runs and set again once the cancel
		// is handed back.
		runtime.app.hdr2Options = 0x800;
		CRunScan scan = create(new CImageBank());
		scan.action(CRunScan.ACTSTARTSCAN, NO_PARAMS);
		assertEquals(0, runtime.app.hdr2Options);
		ZBarScannerActivity scanner = scanner();
		scanner.onBackPressed();
		handBack(scan, scanner);
		assertEquals(0x800, runtime.app.hdr2Options);
		assertEquals(List.of(CRunScan.CNDONSCANCANCEL), scan.ho.pushedEvents);
		assertTrue(scan.condition(CRunScan.CNDONSCANCANCEL, null));
		assertEquals(1002, scan.expression(CRunScan.EXPERROR).getInt());

		// The app comes back to the front again: the old result is not pushed twice.
		scan.continueRunObject();
		assertEquals(1, scan.ho.pushedEvents.size());
	}
}
