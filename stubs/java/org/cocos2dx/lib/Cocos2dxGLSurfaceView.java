// Stand-in for Cocos2d-x's Cocos2dxGLSurfaceView: a plain View (no GL); queued events run at once.
package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {
	private static Cocos2dxGLSurfaceView instance;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		instance = this;
	}

	public static Cocos2dxGLSurfaceView getInstance() { return instance; }

	public void queueEvent(Runnable r) { r.run(); }
}
