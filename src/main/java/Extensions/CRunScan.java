/*
 * Connects runtime actions, conditions and expressions to a barcode scanner activity. The setter
 * actions store crosshair, button, scan-area and symbol settings in fields. actStartScan checks
 * the camera permission, and launchScanner packs those fields into an Intent and starts
 * ZBarScannerActivity for a result. onActivityResult stores the result text and type, or an error
 * number, and sets flag_return. continueRunObject then restores the header option bits and pushes
 * the matching condition event. The expressions return the stored values through one shared
 * CValue.
 */
package Extensions;

import Actions.CActExtension;

import Banks.CImage;

import Conditions.CCndExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Runtime.MMFRuntime;
import Runtime.PermissionsResultAction;

import Services.CBinaryFile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;

import com.g2f2m.scanner.ZBarScannerActivity;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;

public class CRunScan extends CRunExtension
{

	/* Conditions */
	public static final int CND_LAST = 3;

	/**
	 * These event numbers are pushed by continueRunObject and launchScanner, and condition()
	 * routes each one to its cnd method.
	 */
	public static final int CNDONSCANOK = 0;
	public static final int CNDONSCANCANCEL = 1;
	public static final int CNDONSCANERROR = 2;

	/* Actions */

	public static final int ACTSTARTSCAN = 0;
	/**
	 * action() routes each index to its actSet method. Index 0 starts the scan.
	 */
	public static final int ACTSETCHMODE = 1;
	public static final int ACTSETCHIMAGE = 2;
	public static final int ACTSETCHAUTOPOS = 3;
	public static final int ACTSETCHPOS = 4;
	public static final int ACTSETCHSIZE = 5;
	public static final int ACTSETBTTEXT = 6;
	public static final int ACTSETBTTXTCOLOR = 7;
	public static final int ACTSETBTTXTFONTSIZE = 8;
	public static final int ACTSETBTGRDCOLOR = 9;
	public static final int ACTSETBTBRDCOLOR = 10;
	public static final int ACTSETSCANMODE = 11;
	public static final int ACTSETBORDERCOLOR = 12;
	public static final int ACTSETBORDERLENGTH = 13;
	public static final int ACTSETBORDERWIDTH = 14;
	public static final int ACTSETLASERCOLOR = 15;
	public static final int ACTSETSHOWTOAST = 16;
	public static final int ACTSETREADMODE = 17;

	/* Expressions */
	public static final int EXPRESULTSTRING = 0;
	public static final int EXPERROR = 1;
	public static final int EXPRESULTTYPE = 2;

	private boolean m_bScanCancelled;
	private boolean m_bScanFinished;
	/**
	 * Result text and barcode type come from the scanner's result Intent. Both start empty, and
	 * the text is cleared again on cancel or error.
	 */
	private String m_strBarcodeResult;
	private String m_strBarcodeType;
	/**
	 * nError is 0 on success and 1004 when there is no camera. Otherwise it holds the activity's
	 * ERROR_NUMBER extra, where 1002 is treated as a cancel.
	 */
	private int nError;

	/**
	 * This flag is set only in createRunObject. While it is false, every actStartScan asks for the
	 * permission again.
	 */
	private boolean enabled_perms;

	/**
	 * crosshair_mode and crosshair_auto are passed as the cursorMode and cursorAuto extras.
	 */
	private boolean crosshair_mode;
	private int crosshair_image;
	private boolean crosshair_auto;
	/**
	 * Position and size are in frame units. launchScanner scales them by scaleX and scaleY into a
	 * pixel Rect.
	 */
	private int crosshair_posX;
	private int crosshair_posY;
	private int crosshair_sizeW;
	private int crosshair_sizeH;

	/**
	 * Image handles are read from the object data, and crosshair_image indexes into this array.
	 */
	private short images_number;
	private short[] images;
	/**
	 * scanMode is the normalised text of the scan-mode action. scanSymbols is sent only while
	 * scanMode is non-empty.
	 */
	private String scanMode;
	private int[] scanSymbols;
	private boolean cross_showToast;
	private boolean cross_readMode;


	/**
	 * Records that SuspendBack cleared header bit 0x800, so RestoreBack sets the bit back only in
	 * that case.
	 */
	private boolean appBackOn;
	/**
	 * This is called from both continueRunObject and onActivityResult. The second call does
	 * nothing because the flag is already false.
	 */
	private void RestoreBack()
	{
		if(appBackOn)
		{
			appBackOn=false;
			MMFRuntime.inst.app.hdr2Options|=0x800;
		}
	}

	/**
	 * If the app is missing or the bit is already clear, the flag stays false and a later restore
	 * changes nothing.
	 */
	private void SuspendBack()
	{
		if(!appBackOn)
		{
			if (MMFRuntime.inst.app!=null)
				if ((MMFRuntime.inst.app.hdr2Options&0x800)!=0)
				{
					appBackOn=true;
					MMFRuntime.inst.app.hdr2Options&=~0x800;
				}
		}
	}

	/**
	 * Same pattern as appBackOn, applied to header bit 0x400.
	 */
	private boolean appEndOn;
	private void RestoreAutoEnd()
	{
		if(appEndOn)
		{
			appEndOn=false;
			MMFRuntime.inst.app.hdr2Options|=0x400;
		}
	}

	/**
	 * This is undone only by RestoreAutoEnd in continueRunObject, not by onActivityResult.
	 */
	private void SuspendAutoEnd()
	{
		if(!appEndOn)
		{
			if (MMFRuntime.inst.app!=null)
				if ((MMFRuntime.inst.app.hdr2Options&0x400)!=0)
				{
					appEndOn=true;
					MMFRuntime.inst.app.hdr2Options&=~0x400;
				}
		}
	}

	// Get a pixel's brightness
	private double getBrightness(int c)
	{
	    double r = Color.red(c);
	    double g = Color.green(c);
	    double b = Color.blue(c);
	    // These are luma weights giving a value from 0 to 1. For example, white gives 1.0 and pure
	    // red gives 0.299.
	    return ((r * 0.299) + (g * 0.587) + (b * 0.114)) / 255.0;
	}

	private int getLighterColor(int c1, int c2)
	{
	    double brightness1 = getBrightness(c1);
	    double brightness2 = getBrightness(c2);

	    // On equal brightness, c2 is returned.
	    if(brightness1 > brightness2)
	    {
	        return c1;
	    } 
	    else
	    	return c2;
	}
	
	@Override
	public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob,
								   int version)
	{
		// The reads must follow the data layout exactly. Four shorts are skipped, then the image
		// count is read, then a 50-character string is skipped.
		file.readShort();
		file.readShort();
		file.readShort();
		file.readShort();
		images_number = file.readShort();
		file.readString(50);
		
		
		// A negative count read from the data would make this allocation throw.
		images=new short[images_number];
		for(int i=0;i< images_number;i++)
			images[i]=file.readShort();

		m_bScanFinished = false;
		m_bScanCancelled = false;
		m_strBarcodeResult = "";
		m_strBarcodeType = "";
		nError = 0;
		
		enabled_perms = false;
		// From Android M onward the camera permission is checked at runtime. Older versions grant
		// it at install.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			enabled_perms = MMFRuntime.inst.hasPermissionGranted(Manifest.permission.CAMERA);
		else
			enabled_perms = true;
		
		// The default single-zero array is not sent while scanMode is empty.
		scanSymbols = new int[ ] {0x0000};
		
		scanMode = "";	
		// These are ARGB defaults for the scan-area overlay.
		cross_borderColor = 0xFF121020;
		cross_borderLength = 60;
		cross_borderWidth = 4;
		cross_laserColor = 0xFFFF0000;
		
		cross_showToast = false;
		cross_readMode = false;
		
		return false;
	}

	@Override
	public void destroyRunObject(boolean bFast)
	{
	}

	@Override
	public int handleRunObject()
	{
		// Returns the constant 2 on every frame; no per-frame work is done here.
		return 2;
	}

	@Override
	public void pauseRunObject()
	{
	}

	@Override
	public void continueRunObject()
	{
		// The option bits are restored before any event is pushed.
		RestoreBack();
		RestoreAutoEnd();
		
		// flag_return 1, 2 or 3 is set by onActivityResult and maps to the OK, cancel or error
		// event.
		if(flag_return!=0){
			// The event count is captured before pushEvent, so the condition methods can compare
			// against it.
			ScanEventCount=ho.getEventCount();
			switch(flag_return){
				case 1:
					ho.pushEvent(CNDONSCANOK, 0);		
				break;
				case 2:
					ho.pushEvent(CNDONSCANCANCEL, 0);		
				break;
				case 3:
					ho.pushEvent(CNDONSCANERROR, 0);
				break;
			}				
			// Resetting the flag stops the same event from being pushed again on a later resume.
			flag_return=0;
		}

		MMFRuntime.inst.mainView.requestFocus();
	}


	/**
	 * Returns null for an empty array, an index of -1 or one past the end, a missing image, or
	 * missing pixels. Otherwise it copies the raw pixels into a new Bitmap and destroys the
	 * CImage.
	 */
	private Bitmap getBitmapFromImageNumber(int image, short[] Imgs) {
		try {
			if (Imgs.length > 0 && image != -1 && image < Imgs.length) {
				CImage img = ho.getImageBank().getImageFromHandle(Imgs[image]);
				if (img == null) return null;
				int[] pixels = img.getRawPixels();
				if (pixels == null)
					return null;
				Bitmap bm = Bitmap.createBitmap(img.getWidth(), img.getHeight(), img.getFormat());
				bm.setPixels(pixels, 0, img.getWidth(), 0, 0,
						img.getWidth(), img.getHeight());
				img.destroy();
				return bm;
			}
		} catch (final NumberFormatException e) {
			System.out.println("Could not parse " + e);
		}
		return null;
	}

	/**
	 * These keys name Intent extras that are shared with the scanner activity.
	 */
	public interface ZBarConstants {

		/**
		 * The name of the barcode type of the scanned barcode, as a string
		 * value.
		 */
		public static final String SCAN_RESULT_TYPE = "SCAN_RESULT_TYPE";

		/**
		 * The name of the encoded [String] value of the scanned barcode, as a
		 * string value.
		 */
		public static final String SCAN_RESULT = "SCAN_RESULT";

		/**
		 * A int array of scanning modes to pass in an [Intent] when scanning.
		 */
		public static final String SCAN_MODES = "SCAN_MODES";

		/**
		 * onActivityResult reads ERROR_NUMBER on a cancelled result.
		 */
		public static final String ERROR_INFO = "ERROR_INFO";
		public static final String ERROR_NUMBER = "ERROR_NUMBER";
	}

	// Launch the scanner with the desired intent extras
	public void launchScanner() {
		
		// Without a camera, the error event is pushed immediately and flag_return is not used.
		if(isCameraAvailable()){

			// Launch the scanner
			final Intent intent = new Intent(MMFRuntime.inst, ZBarScannerActivity.class);

			// Button text, colors and size
			intent.putExtra("ButtonText", button_text);
			intent.putExtra("textColor", button_txtColor);
			intent.putExtra("textSize", button_txtFontSize);
			intent.putExtra("topColor", button_topColor);
			intent.putExtra("botColor", button_bottomColor);
			intent.putExtra("borColor", button_borderColor);
			
			// Crosshair's mode (auto / manual)
			intent.putExtra("cursorAuto", crosshair_auto);
			intent.putExtra("cursorMode", crosshair_mode);
			
			// Scanning area settings
			intent.putExtra("crossBorderColor", cross_borderColor);
			intent.putExtra("crossBorderLength", cross_borderLength);
			intent.putExtra("crossBorderWidth", cross_borderWidth);
			intent.putExtra("crossLaserColor", cross_laserColor);
			
			// Display the message
			intent.putExtra("toastMessage", cross_showToast);
			
			// Read mode, or not read ?
			intent.putExtra("readMode", cross_readMode);
			
			// Truncating scale example: posX 10, sizeW 100 and scaleX 2.0 give a left edge of 20
			// and a right edge of 220.
			Bundle rect = new Bundle();
			float coeff_win_X = MMFRuntime.inst.scaleX;
			float coeff_win_Y = MMFRuntime.inst.scaleY;
			rect.putParcelable("cursorRect", new Rect(
	                (int)(crosshair_posX * coeff_win_X),
	                (int)(crosshair_posY * coeff_win_Y),
	                (int)((crosshair_posX + crosshair_sizeW) * coeff_win_X),
	                (int)((crosshair_posY + crosshair_sizeH) * coeff_win_Y)));
			
			intent.putExtras(rect);

			// Crosshair's image
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
	        // The crosshair is sent as PNG bytes, and the bitmap is recycled once it has been
	        // compressed.
	        Bitmap crosshair_bitmap = getBitmapFromImageNumber(crosshair_image, images);
	        
	        if(crosshair_bitmap != null){
		        crosshair_bitmap.compress(Bitmap.CompressFormat.PNG, 100, bas);
		        byte[] imageBytes = bas.toByteArray();
		        crosshair_bitmap.recycle(); 
		        intent.putExtra("cursorImage", imageBytes);
	        }
			
	        // Suspend back and auto-end options
			SuspendBack();
			SuspendAutoEnd();
			
			// An empty scanMode omits SCAN_MODES, so the scanner receives no mode list.
			if(this.scanMode.length() > 0) {
				intent.putExtra(ZBarConstants.SCAN_MODES, scanSymbols);
			}
	
			// The request code 0 is matched again in onActivityResult.
			MMFRuntime.inst.startActivityForResult(intent, ZBAR_SCANNER_REQUEST);
		}else{
			nError = 1004;
			ho.pushEvent(CNDONSCANERROR, 0);
		}
	}
	
	public boolean isCameraAvailable() {
		PackageManager pm = MMFRuntime.inst.getPackageManager();
		return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
	
	private static final int ZBAR_SCANNER_REQUEST = 0;
	private static final int ZBAR_QR_SCANNER_REQUEST = 1;

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent intent) {

		// Other result codes, or a cancel with a null Intent, leave flag_return at 0, so no event
		// is pushed.
		if ((requestCode == ZBAR_SCANNER_REQUEST)
				|| (requestCode == ZBAR_QR_SCANNER_REQUEST)) {
			if (resultCode == Activity.RESULT_OK) {
				nError = 0;
				m_strBarcodeResult = intent.getStringExtra(ZBarConstants.SCAN_RESULT);
				m_strBarcodeType = intent.getStringExtra(ZBarConstants.SCAN_RESULT_TYPE);
				flag_return=1;
				
			} else if (resultCode == Activity.RESULT_CANCELED && intent != null) {
				nError = intent.getIntExtra(ZBarConstants.ERROR_NUMBER, 0);
				
				// Error 1002 becomes the cancel event, and every other number becomes the error
				// event.
				if(nError != 1002) flag_return=3;
				else flag_return=2;
				m_strBarcodeResult = "";
				
			}
		}
		RestoreBack();	
	}

	@Override
	public boolean condition(int num, CCndExtension cnd)
	{
		// An unknown number gives false.
		switch (num) {
			case CNDONSCANOK:
				return cndOnScanOK(cnd);
			case CNDONSCANCANCEL:
				return cndOnScanCANCEL(cnd);
			case CNDONSCANERROR:
				return cndOnScanError(cnd);
		}

		return false;
	}

	@Override
	public void action(int num, CActExtension act)
	{
		// An unknown number is ignored.
		switch (num) {
			case ACTSTARTSCAN:
				actStartScan(act);
				break;
			case ACTSETCHMODE:
				actSetChMode(act);
				break;
			case ACTSETCHIMAGE:
				actSetChImage(act);
				break;
			case ACTSETCHAUTOPOS:
				actSetChAutoPos(act);
				break;
			case ACTSETCHPOS:
				actSetChPos(act);
				break;
			case ACTSETCHSIZE:
				actSetChSize(act);
				break;
			case ACTSETBTTEXT:
				actSetBtText(act);
				break;
			case ACTSETBTTXTCOLOR:
				actSetBtTxtColor(act);
				break;
			case ACTSETBTTXTFONTSIZE:
				actSetBtTxtFontSize(act);
				break;
			case ACTSETBTGRDCOLOR:
				actSetBtGrdColor(act);
				break;
			case ACTSETBTBRDCOLOR:
				actSetBtBrdColor(act);
				break;	
			case ACTSETSCANMODE:
				actSetScanMode(act);
				break;
			case ACTSETBORDERCOLOR:
				actSetBorderColor(act);
				break;
			case ACTSETBORDERLENGTH:
				actSetBorderLength(act);
				break;
			case ACTSETBORDERWIDTH:
				actSetBorderWidth(act);
				break;
			case ACTSETLASERCOLOR:
				actSetLaserColor(act);
				break;
			case ACTSETSHOWTOAST:
				actSetShowToast(act);
				break;
			case ACTSETREADMODE:
				actSetReadMode(act);
				break;
		}
	}

	@Override
	public CValue expression(int num)
	{
		// An unknown number returns null.
		switch (num) {
			case EXPRESULTSTRING:
				return expResultString();
			case EXPERROR:
				return expError();
			case EXPRESULTTYPE:
				return expResultType();
		}

		return null;
	}

	// Conditions
	// --------------------------------------------------
	private boolean cndOnScanOK(final CCndExtension cnd)
	{
		
		// All three conditions run the same test. Which one fires depends on the event number
		// pushed in continueRunObject.
		if ((ho.hoFlags & 2) != 0)
			return true;
		
		return (ho.getEventCount() == ScanEventCount);
	}
	private boolean cndOnScanCANCEL(final CCndExtension cnd)
	{
		
		if ((ho.hoFlags & 2) != 0)
			return true;
		
		return (ho.getEventCount() == ScanEventCount);
	}
	private boolean cndOnScanError(final CCndExtension cnd)
	{
		
		if ((ho.hoFlags & 2) != 0)
			return true;
		
		return (ho.getEventCount() == ScanEventCount);
	}

	// Actions
	// -------------------------------------------------
	private String  button_text;
	private int     button_txtColor;
	private int 	button_txtFontSize;	
	private int button_topColor;
	private int button_bottomColor;
	private int button_borderColor;
	
	private HashMap<String, String> permissionsApi23;
	
	private static int PERMISSIONS_SCAN_REQUEST = 12117899;
	private void actStartScan(final CActExtension act){        
		
		// If permission is denied, no event is pushed and nothing is launched.
		if(!enabled_perms){
			
			   MMFRuntime.inst.askForPermission(new String[]{Manifest.permission.CAMERA}, new PermissionsResultAction() {

				   @Override
				   public void onGranted() {
					   launchScanner();
				   }

				   @Override
				   public void onDenied(String permission) {
				   }
			   });
			   
		}else{
			launchScanner();
		}
	}

	private void actSetChMode(final CActExtension act)
	{
		// Any nonzero parameter enables the mode, and 0 disables it.
		crosshair_mode=false;
		int chMode = act.getParamExpression(rh, 0);
		
		if(chMode!=0) this.crosshair_mode = true;
	}


	private void actSetChImage(final CActExtension act) {
		crosshair_image=act.getParamExpression(rh, 0); //image number
		// The clamp allows images_number itself. getBitmapFromImageNumber requires an index below
		// the array length, so that value yields no bitmap and no cursorImage extra.
		crosshair_image=Math.max(0, Math.min(crosshair_image, images_number));

	}

	private void actSetChAutoPos(final CActExtension act)
	{		
		// This action is inverted: a nonzero parameter turns auto positioning off, and 0 turns it
		// on.
		crosshair_auto = true;
		int chAutoPos = act.getParamExpression(rh, 0);
		if(chAutoPos!=0) this.crosshair_auto = false;
	}


	private void actSetChPos(final CActExtension act) {
		crosshair_posX = act.getParamExpression(rh, 0);
		crosshair_posY = act.getParamExpression(rh, 1);
	}


	private void actSetChSize(final CActExtension act) {
		crosshair_sizeW = act.getParamExpression(rh, 0);
		crosshair_sizeH = act.getParamExpression(rh, 1);
	}


	private void actSetBtText(final CActExtension act) {
		button_text = act.getParamExpString(rh, 0);

	}

	private void actSetBtTxtColor(final CActExtension act) {
		button_txtColor = act.getParamColour(rh, 0);		
	}

	private void actSetBtTxtFontSize(final CActExtension act) {
		button_txtFontSize = act.getParamExpression(rh, 0);	
	}


	private void actSetBtGrdColor(final CActExtension act) {
		button_topColor = act.getParamColour(rh, 0);		
		button_bottomColor = act.getParamColour(rh, 1);	
	}

	private void actSetBtBrdColor(final CActExtension act) {
		button_borderColor = act.getParamColour(rh, 0);	
	}

	private void actSetScanMode(final CActExtension act){
		// Spaces are stripped, doubled commas collapsed and one trailing comma dropped. For
		// example, " 64, 128,," becomes "64,128" and then {64, 128}. A token that is empty or not
		// an int is skipped; with none left, every type is read.
		this.scanMode = act.getParamExpString(rh,0).replaceAll(" ", "").replaceAll(",,", ",");
		if(this.scanMode.endsWith(",")){
			this.scanMode = this.scanMode.substring(0, this.scanMode.length() - 1);
		}

		scanSymbols = null;
		if(this.scanMode.length() > 0) {
			String[] sSymbols = this.scanMode.split(",");
			scanSymbols = new int[sSymbols.length];
			int i = 0;
			for(String sSymbol : sSymbols){
				try {
					scanSymbols[i] = Integer.parseInt(sSymbol);
					i++;
				} catch (final NumberFormatException e) {
				}
			}
			// The array is trimmed to the tokens that parsed. For example, "64,x,128" gives {64,
			// 128}.
			scanSymbols = Arrays.copyOf(scanSymbols, i);
			// If no token parsed, scanMode is emptied so that launchScanner sends no modes.
			if(i == 0) this.scanMode = "";
		}
		else{
			// An empty mode string restores the default single-zero array.
			scanSymbols = new int[ ] {0x0000};
		}
	}
	
	
	private int cross_borderColor;
	private int cross_borderWidth;
	private int cross_borderLength;
	private int cross_laserColor;
	
	private void actSetBorderColor(final CActExtension act) {
		cross_borderColor = act.getParamColour(rh, 0);		
	}
	private void actSetBorderLength(final CActExtension act) {
		cross_borderLength = act.getParamExpression(rh, 0);	
	}
	private void actSetBorderWidth(final CActExtension act) {
		cross_borderWidth = act.getParamExpression(rh, 0);	
	}
	private void actSetLaserColor(final CActExtension act) {
		cross_laserColor = act.getParamColour(rh, 0);		
	}
	
	private void actSetShowToast(final CActExtension act) {
		// Any nonzero parameter turns the toast on.
		cross_showToast = act.getParamExpression(rh, 0) != 0;
	}
		
	private void actSetReadMode(final CActExtension act) {
		cross_readMode = act.getParamExpression(rh, 0) != 0;
	}

	// Expressions
	// -------------------------------------------------
	public CValue expRet=new CValue(0);

	private CValue expResultString()
	{
		expRet.forceString(m_strBarcodeResult);
		return expRet;
	}

	private CValue expError()
	{
		expRet.forceInt(nError);
		return expRet;
	}

	private CValue expResultType()
	{
		expRet.forceString(m_strBarcodeType);
		return expRet;
	}

	/**
	 * This holds the event count captured when continueRunObject pushes a scan event.
	 */
	private int ScanEventCount;

	/**
	 * Set by onActivityResult and cleared by continueRunObject: 0 means no pending event, 1 is OK,
	 * 2 is cancel and 3 is error.
	 */
	private int flag_return=0;

}
