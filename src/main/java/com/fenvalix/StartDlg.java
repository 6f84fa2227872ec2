/*
 * Reuses AboutDlg's screen, closed by OK, with the welcome layout.
 */
package com.fenvalix;

/**
 * Welcome shown on the first launch ever; OK closes it.
 */
public class StartDlg extends AboutDlg {
	public StartDlg() {
		m_nLayout = R.layout.startdlg;
	}
}
