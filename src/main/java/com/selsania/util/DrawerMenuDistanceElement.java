/*
 * A drawer menu entry with an empty label whose click does nothing.
 */
package com.selsania.util;

public class DrawerMenuDistanceElement extends DrawerMenuElement {

	public DrawerMenuDistanceElement() {
		super("");
	}
	
	@Override
	public void click() {
		// Don't do anything..
	}
	
	

}
