package com.selsania.util;

/**
 * One entry of the navigation drawer: a label to show and the action run when it is clicked.
 * toString() returns the label, so an ArrayAdapter shows it as the row text.
 */
public abstract class DrawerMenuElement {

	private final String label;

	public DrawerMenuElement(String label) {
		this.label = label;
	}

	/**
	 * Performs the entry's action.
	 */
	public abstract void click();

	@Override
	public String toString() {
		return label;
	}
}
