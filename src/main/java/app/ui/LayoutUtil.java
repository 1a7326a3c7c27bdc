/*
 * Thin wrappers over Item and Form sizing and layout, plus two checks that return fixed results
 * whatever their arguments: -2 and true.
 */
package app.ui;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDlet;

public class LayoutUtil {

	public static String hint = "";

	public static String label = "";

	public static int layoutMode = 1;

	public static final int getItemHeight(final Item item) {
		return item.getPreferredHeight();
	}

	public static final int getFormHeight(final Form form) {
		return form.getHeight();
	}

	public static final void setItemFullWidth(final Item item) {
		// Centres the item both ways and requests the LAYOUT_2 layout rules.
		item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_VCENTER | Item.LAYOUT_CENTER);
	}

	public static final int unsupportedCode(final String param, final String param0) {
		return -2;
	}

	public static boolean isMidletSupported(final MIDlet midlet) {
		return true;
	}
}
