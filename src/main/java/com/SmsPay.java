package com;

import com.a.a.e.c;

/**
 * The game's canvas as the billing screen sees it: PayCanvas reports a purchase through onPayResult and then
 * shows this screen again.
 */
public abstract class SmsPay extends c {
	/**
	 * 0 = refused or not paid, 1 = every needed message sent (paid), 2 = one message sent, more still needed.
	 */
	public abstract void onPayResult(int result);
}
