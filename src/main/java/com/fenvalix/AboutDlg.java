/*
 * Shows the layout named by m_nLayout and finishes when Button01 is clicked; a subclass only
 * changes which layout that is.
 */
package com.fenvalix;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * About box; OK (Button01) closes it. StartDlg shows its own layout the same way.
 */
public class AboutDlg extends Activity {
	/**
	 * Read once in onCreate, which runs after construction, so a subclass constructor that assigns
	 * another layout takes effect.
	 */
	int m_nLayout = R.layout.aboutdlg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(m_nLayout);
		findViewById(R.id.Button01).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
