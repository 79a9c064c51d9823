// Stand-in for the runtime that loads extensions: only what CRunScan calls.
package Runtime;

import Application.CRunApp;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

public class MMFRuntime extends Activity
{
	public static MMFRuntime inst;
	public CRunApp app = new CRunApp();
	public float scaleX = 1;
	public float scaleY = 1;
	public View mainView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		inst = this;
		mainView = new View(this);
		setContentView(mainView);
	}

	public boolean hasPermissionGranted(String permission)
	{
		return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public void askForPermission(String[] permissions, PermissionsResultAction action)
	{
		for (String permission : permissions)
			if (!hasPermissionGranted(permission))
			{
				action.onDenied(permission);
				return;
			}
		action.onGranted();
	}
}
