/*
 * Screen showing a donation request, with a Continue button disabled behind a countdown. The
 * button label shows the seconds left and is updated from a Handler tick each second. After the
 * fourth tick the count is dropped and the button is enabled. Pressing it returns RESULT_OK and
 * closes the screen; leaving any other way keeps the Activity default result, RESULT_CANCELED.
 */
package com.fenvalix;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class InternetCheckDlg extends Activity {
	Button btn1;
	TextView txt1;
	TextView txt2;
	TextView txt3;
	TextView txt4;
	TextView txt5;
	
	/**
	 * Trace: the label starts at "(4)", ticks show (3), (2) and (1), and the tick after (1)
	 * enables the button, about four seconds after onCreate.
	 */
	int m_nCount = 4;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inetdlg);
        btn1 = (Button)this.findViewById(R.id.Button01);
        txt1 = (TextView)this.findViewById(R.id.TextView01);
        txt2 = (TextView)this.findViewById(R.id.TextView10);
        txt3 = (TextView)this.findViewById(R.id.TextView11);
        txt4 = (TextView)this.findViewById(R.id.TextView12);
        txt5 = (TextView)this.findViewById(R.id.TextView13);
        
        btn1.setEnabled(false);
        btn1.setText(String.format("%s (%d)",theApp.m_settings.GetAppString(30214, "Continue"), m_nCount));
        btn1.setOnClickListener(mNextListener);
        // First tick one second after the screen is built; each tick posts the next while m_nCount
        // is above 1.
        m_handlerTimer.postDelayed(CountDown, 1000);
        
    	txt1.setText(theApp.m_settings.GetAppString(30215, "Please support our work."));
    	txt2.setText(theApp.m_settings.GetAppString(30216, "By donating you will:"));
    	txt3.setText(theApp.m_settings.GetAppString(30217, "Contribute to the costs of web hosting"));
    	txt4.setText(theApp.m_settings.GetAppString(30218, "Contribute to the costs of development tools"));
    	txt5.setText(theApp.m_settings.GetAppString(30219, "Encourage for future development"));
		
	}
	
	 private View.OnClickListener mNextListener = new View.OnClickListener() {
	        public void onClick(View v) {   
	        	InternetCheckDlg.this.setResult(RESULT_OK);
	       	    finish();
	        }
	    };

	
	
	
	    
	@Override
	public void onDestroy() {
		// Drops any pending tick so it cannot touch the views after the activity is destroyed.
		m_handlerTimer.removeCallbacks(CountDown);
		super.onDestroy();
	}

	 private Handler m_handlerTimer = new Handler();
	 // Counts down once per second, then enables the continue button.
	 private Runnable CountDown = new Runnable(){
			public void run() {
				if (m_nCount > 1) {
		         	m_handlerTimer.postDelayed(CountDown, 1000);
		         	m_nCount--;
			        btn1.setText(String.format("%s (%d)",theApp.m_settings.GetAppString(30214, "Continue"), m_nCount));
				}
				else 
				{
			        // Final tick: the count is dropped from the label and no further tick is
			        // posted.
			        btn1.setText(theApp.m_settings.GetAppString(30214, "Continue"));
			        btn1.setEnabled(true);
				}
			}		
	    };	    
	 
	 
	
}
