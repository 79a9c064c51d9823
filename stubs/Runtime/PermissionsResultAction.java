// Stand-in for the runtime that loads extensions: only what CRunScan calls.
package Runtime;

public abstract class PermissionsResultAction
{
	public abstract void onGranted();
	public abstract void onDenied(String permission);
}
