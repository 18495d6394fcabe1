/*
 * Lets only one click through across every subclass instance, since both fields are static:
 * onBlockingClick runs, then all clicks are ignored until unblock() is called or 30 seconds pass.
 */
package com.selsania.util;

import android.view.View;

public abstract class BlockingClickListener implements View.OnClickListener {
	private static boolean isClicked = false;
	private static long lastPerformed = -1;
	
	public final static void unblock() {
		isClicked = false;
		lastPerformed = -1;
	}
	
	@Override
	public final void onClick(View v) {
		if (!isClicked || (lastPerformed < 0) || (System.currentTimeMillis() - lastPerformed > 30000)) {
			onBlockingClick(v);
			isClicked = true;
			lastPerformed = System.currentTimeMillis();
		}
	}
	
	public abstract void onBlockingClick(View v);

}
