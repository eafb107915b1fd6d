package com.altero.perfectbackup.UI;

/**
 * Contract for screens that build their views once in init and later redraw through refresh, with
 * arguments whose meaning is left to each implementation.
 */
public interface BaseActivity {
	/**
	 * init view
	 */
	public void init() ;
	/**
	 * refresh activity
	 */
	public void refresh(Object... param) ;
}
