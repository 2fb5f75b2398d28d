/*
 * Collects touch and key events from a view on the UI thread and hands them to the game thread,
 * which polls them. Every method is synchronized on this object, so both threads see one
 * consistent state. Touch coordinates are scaled from the view's size to the frame buffer's, and
 * per-pointer state is kept for pointer ids 0 to 9. The event lists are swapped out whole on each
 * poll.
 */
package com.seltanix.androidgames.framework.impl;

import android.view.MotionEvent;
import android.view.View;

import com.seltanix.androidgames.framework.Input;

import java.util.ArrayList;
import java.util.List;

// Touches and keys of the view, touches scaled back to the frame buffer's size.
public class InputIm implements Input, View.OnTouchListener, View.OnKeyListener {
	/**
	 * Touches whose pointer id is at or above this are dropped.
	 */
	static final int MAX_POINTERS = 10;

	int bufferWidth, bufferHeight;
	boolean[] isTouched = new boolean[MAX_POINTERS];
	int[] touchX = new int[MAX_POINTERS];
	int[] touchY = new int[MAX_POINTERS];
	List<TouchEvent> touchEvents = new ArrayList<TouchEvent>();
	List<KeyEvent> keyEvents = new ArrayList<KeyEvent>();

	public InputIm(View view, int bufferWidth, int bufferHeight) {
		this.bufferWidth = bufferWidth;
		this.bufferHeight = bufferHeight;
		view.setOnTouchListener(this);
		view.setOnKeyListener(this);
		// Focus lets the view receive key events through onKey.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
	}

	@Override
	public synchronized boolean onTouch(View v, MotionEvent event) {
		int action = event.getActionMasked();
		// Every other action, including cancel and pointer up, counts as up.
		int type = (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) ? 0
				: (action == MotionEvent.ACTION_MOVE) ? 2 : 1;
		for (int i = 0; i < event.getPointerCount(); i++) {
			// Down and up concern only the pointer at the action index. A move reports every
			// pointer, since one move event carries all of them.
			if (type != 2 && i != event.getActionIndex())
				continue;
			int pointer = event.getPointerId(i);
			if (pointer >= MAX_POINTERS)
				continue;
			TouchEvent touchEvent = new TouchEvent();
			touchEvent.type = type;
			touchEvent.pointer = pointer;
			// Scales view pixels to buffer pixels: on a 1920-wide view, a touch at x 960 gives 960
			// * 1280 / 1920 = 640. The max keeps a view with width 0 from dividing by zero.
			touchEvent.x = touchX[pointer] = (int) (event.getX(i) * bufferWidth / Math.max(v.getWidth(), 1));
			touchEvent.y = touchY[pointer] = (int) (event.getY(i) * bufferHeight / Math.max(v.getHeight(), 1));
			// Up clears the touched flag, but the last position stays readable.
			isTouched[pointer] = type != 1;
			touchEvents.add(touchEvent);
		}
		// Claims every touch, so the view keeps receiving the rest of each gesture.
		return true;
	}

	@Override
	public synchronized boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
		// Repeated-key batches are not queued and are left to other handlers.
		if (event.getAction() == android.view.KeyEvent.ACTION_MULTIPLE)
			return false;
		KeyEvent keyEvent = new KeyEvent();
		keyEvent.type = (event.getAction() == android.view.KeyEvent.ACTION_DOWN) ? 0 : 1;
		keyEvent.keyCode = keyCode;
		keyEvents.add(keyEvent);
		// Only the menu key is reported as handled. Other keys, such as back, are queued and still
		// reach the system's default handling.
		return keyCode == android.view.KeyEvent.KEYCODE_MENU;
	}

	@Override
	public synchronized boolean touchDown(int pointer) {
		return pointer >= 0 && pointer < MAX_POINTERS && isTouched[pointer];
	}

	@Override
	public synchronized int getTouchX(int pointer) {
		// Unlike touchDown, there is no range check here, so an id outside 0 to 9 throws.
		return touchX[pointer];
	}

	@Override
	public synchronized int getTouchY(int pointer) {
		return touchY[pointer];
	}

	@Override
	public synchronized List<TouchEvent> getTouchEvents() {
		List<TouchEvent> events = touchEvents;
		// The caller keeps the returned list and a new empty one takes its place, so each event is
		// returned only once.
		touchEvents = new ArrayList<TouchEvent>();
		return events;
	}

	@Override
	public synchronized List<KeyEvent> getKeyEvents() {
		List<KeyEvent> events = keyEvents;
		keyEvents = new ArrayList<KeyEvent>();
		return events;
	}
}
