package pt.elsif.awvendedor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric (README): CheckPermissions with the permissions granted, the
 * screens it opens, then the steps given in -Dsteps ("click:Text;menu:Title;longclick:Text;back;type:idName=text",
 * separated by ';'). Prints the texts of the screen it ends on and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {
	@Test
	public void run() throws Exception {
		AppDriver app = new AppDriver().start(CheckPermissions.class);
		String steps = System.getProperty("steps", "");
		for (String s : steps.split(";")) {
			if (s.trim().isEmpty()) continue;
			String[] p = s.trim().split(":", 2);
			System.out.println("> " + s.trim());
			switch (p[0]) {
				case "click": app.click(p[1]); break;
				case "longclick": app.longClick(p[1]); break;
				case "menu": app.menu(p[1]); break;
				case "back": app.back(); break;
				case "type": {
					String[] kv = p[1].split("=", 2);
					app.type(app.activity().getResources().getIdentifier(kv[0], "id", app.activity().getPackageName()), kv[1]);
					break;
				}
				default: throw new IllegalArgumentException("step " + s);
			}
		}
		System.out.println("== " + app.activity().getClass().getSimpleName() + (app.dialog() != null ? " (dialog)" : ""));
		System.out.println(app.texts());
		if (app.toast() != null) System.out.println("toast: " + app.toast());
		System.out.println("screenshot: " + app.screenshot("target/screen.png").getAbsolutePath());
	}
}
