/*
 * Plays the runtime's part in a single scan of a picture file, and holds the static helpers the
 * other tests share. The order is: runtime to start the host activity, create to build CRunScan
 * from made-up object data, actions ending in Start scan, scanner to build the scanner from the
 * intent just started, feed to pass it a frame, and handBack to return its result to CRunScan.
 */
package Extensions;

import static org.robolectric.Shadows.shadowOf;

import Actions.CActExtension;
import Banks.CImageBank;
import Objects.CExtension;
import RunLoop.CCreateObjectInfo;
import Runtime.MMFRuntime;
import Services.CBinaryFile;
import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import com.g2f2m.scanner.ZBarScannerActivity;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The example: does the runtime's part in one scan of a picture. Run it with
 * mvn -q test -Dtest=ScanExample -Dimage=PICTURE [-Dmodes=64,128]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanExample
{
	/**
	 * Printed by indexing with each pushed condition number, so these entries follow those numbers
	 * from 0.
	 */
	static final String[] CONDITIONS = {"On scan OK", "On scan cancel", "On scan error"};

	@Test
	public void scan() throws IOException
	{
		runtime(true);
		CRunScan scan = create(new CImageBank());
		// The optional modes property goes to Set scan mode as one string, e.g. "64,128".
		if (System.getProperty("modes") != null)
			scan.action(CRunScan.ACTSETSCANMODE, new CActExtension(System.getProperty("modes")));
		scan.action(CRunScan.ACTSTARTSCAN, new CActExtension());
		ZBarScannerActivity scanner = scanner();

		// The image property is required; without it, Paths.get receives null.
		byte[] image = Files.readAllBytes(Paths.get(System.getProperty("image")));
		Bitmap picture = BitmapFactory.decodeByteArray(image, 0, image.length);
		Camera.Size size = camera(scanner).getParameters().getPreviewSize();
		// The picture is only ever shrunk to fit the frame, never enlarged: 1280x960 into 640x480
		// gives fit 0.5, and 300x100 gives fit 1.
		float fit = Math.min(1, Math.min((float) size.width / picture.getWidth(), (float) size.height / picture.getHeight()));
		picture = Bitmap.createScaledBitmap(picture, (int) (picture.getWidth() * fit), (int) (picture.getHeight() * fit), true);
		// Centred in the frame, e.g. 640x480 into 640x480 is placed at (0,0).
		feed(scanner, picture, (size.width - picture.getWidth()) / 2, (size.height - picture.getHeight()) / 2);
		// Only one frame is fed; when it held no readable code, Back produces a cancel result, so
		// handBack still has something to hand over.
		if (!scanner.isFinishing())
		{
			System.out.println("No code read: Back");
			scanner.onBackPressed();
		}
		handBack(scan, scanner);

		for (int code : scan.ho.pushedEvents)
			System.out.println(CONDITIONS[code]);
		System.out.println("Result: " + scan.expression(CRunScan.EXPRESULTSTRING).getString());
		System.out.println("Error: " + scan.expression(CRunScan.EXPERROR).getInt());
		System.out.println("Result type: " + scan.expression(CRunScan.EXPRESULTTYPE).getString());
	}

	/** Starts the runtime on a device with a camera, with camera permission granted or not. */
	static MMFRuntime runtime(boolean granted)
	{
		// setupActivity creates and resumes the runtime, and its onCreate sets MMFRuntime.inst,
		// which scanner() reads.
		MMFRuntime runtime = Robolectric.setupActivity(MMFRuntime.class);
		shadowOf(runtime.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		if (granted)
			shadowOf(runtime.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		return runtime;
	}

	/** Creates the extension as the runtime does, its object data holding these image handles. */
	static CRunScan create(CImageBank bank, short... images)
	{
		// The object data is 60 bytes and then one little-endian short per handle, with the handle
		// count at offset 8. Two handles give 64 bytes: the count at 8..9 and the handles at
		// 60..63. All other bytes stay zero.
		ByteBuffer data = ByteBuffer.allocate(10 + 50 + 2 * images.length).order(ByteOrder.LITTLE_ENDIAN);
		data.position(8);
		data.putShort((short) images.length).position(60);
		for (short image : images)
			data.putShort(image);
		CRunScan scan = new CRunScan();
		// ho is set first, so the image bank is reachable when createRunObject runs.
		scan.ho = new CExtension(bank);
		scan.createRunObject(new CBinaryFile(data.array()), new CCreateObjectInfo(), 0);
		return scan;
	}

	/** Builds and resumes the scanner that the last scan started. */
	static ZBarScannerActivity scanner()
	{
		// Takes the next intent the runtime started for a result, so each call consumes one.
		// setup() creates, starts and resumes the activity, so its camera is open.
		return Robolectric.buildActivity(ZBarScannerActivity.class,
				shadowOf(MMFRuntime.inst).getNextStartedActivityForResult().intent).setup().get();
	}

	static Camera camera(ZBarScannerActivity scanner)
	{
		// Reads the private field, which is null when opening the camera failed.
		return ReflectionHelpers.getField(scanner, "camera");
	}

	/** Feeds the scanner's camera one NV21 preview frame, white, with the picture at (x, y). */
	static void feed(ZBarScannerActivity scanner, Bitmap picture, int x, int y)
	{
		Camera camera = camera(scanner);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// An NV21 frame holds the Y plane (width*height bytes), then interleaved chroma at half
		// that size: 640x480 gives 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		// Y = 255 makes the frame white, and 128 makes the chroma neutral.
		Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
		for (int row = 0; row < picture.getHeight(); row++)
			for (int column = 0; column < picture.getWidth(); column++)
			{
				int pixel = picture.getPixel(column, row);
				// Luma is (299R + 587G + 114B) / 1000, so black gives 0 and white gives 255. There
				// is no bounds check: the picture must lie inside the frame at (x, y).
				frame[(y + row) * size.width + x + column] =
						(byte) ((Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000);
			}
		// This calls onPreviewFrame once, with this frame.
		shadowOf(camera).invokePreviewCallback(frame);
	}

	/** Hands the scanner's result back, and brings the runtime to the front, as the runtime does. */
	static void handBack(CRunScan scan, ZBarScannerActivity scanner)
	{
		ShadowActivity shadow = shadowOf(scanner);
		// The request code is 0; the result code and intent are whatever the scanner passed to
		// setResult.
		scan.onActivityResult(0, shadow.getResultCode(), shadow.getResultIntent());
		scan.continueRunObject();
	}
}
