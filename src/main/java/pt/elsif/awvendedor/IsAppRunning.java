/*
 * Reports whether a process with the given name is listed as running with foreground importance,
 * by scanning the activity manager's running processes.
 */
package pt.elsif.awvendedor;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Whether an app's process is running in the foreground (its screens are showing).
 */
public class IsAppRunning {

	public static boolean isAppRunning(Context ctx, String packageName) {
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
		// The list can be null when no processes are reported; that counts as not running.
		if (l == null) return false;
		for (ActivityManager.RunningAppProcessInfo p : l) {
			if (p.processName.equals(packageName) && p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) return true;
		}
		return false;
	}
}
