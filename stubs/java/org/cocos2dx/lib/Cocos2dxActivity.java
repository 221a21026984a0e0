// Stand-in for Cocos2d-x's Cocos2dxActivity: an Activity showing a Cocos2dxGLSurfaceView (no native engine here).
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new Cocos2dxGLSurfaceView(this));
	}
}
