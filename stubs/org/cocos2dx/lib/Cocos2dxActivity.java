// Stand-in for the cocos2d-x engine's Activity (the engine is not rebuilt here): there is no GL
// thread, so GL work runs on the UI thread.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
	public void runOnGLThread(final Runnable runnable) {
		runOnUiThread(runnable);
	}
}
