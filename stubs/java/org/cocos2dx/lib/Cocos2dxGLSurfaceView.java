/*
 * Stand-in for the Cocos2d-x engine's GL view (org.cocos2dx.lib), which is not part of this
 * project: a plain view in one solid colour where the engine would render the game, with no GL.
 * It keeps the text field that the engine routes keyboard input into.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

public class Cocos2dxGLSurfaceView extends View {
	private EditText textField;
	private boolean paused;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(24, 48, 96));
		setFocusableInTouchMode(true);
	}

	public void setTextField(EditText textField) {
		this.textField = textField;
	}

	/**
	 * Only sets a flag; the engine's view pauses its GL render thread.
	 */
	public void onPause() {
		paused = true;
	}

	public void onResume() {
		paused = false;
	}
}
