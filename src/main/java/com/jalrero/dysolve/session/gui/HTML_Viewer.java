package com.jalrero.dysolve.session.gui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.jalrero.dysolve.R;

//														                                       
//*******************************************************************************
//               class "HTML_Viewer"                                                     
//*******************************************************************************
public class HTML_Viewer extends Activity
{
	//*************************************************************************
    // Lifecycle methods                      
    //*************************************************************************	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//set activity's layout:
		setContentView(R.layout.web_view_layout);
		
		// The view is looked up after setContentView, which is what makes it findable.
		WebView viewerArea=(WebView)findViewById(R.id.web_content_viewer_area);
		viewerArea.getSettings().setBuiltInZoomControls(true);
		// With a WebViewClient set, links followed in the page load inside this WebView instead of
		// being handed to an external browser.
		viewerArea.setWebViewClient(new WebViewClient());
		
		//receive HTML-url from Intent-parameters (passed to this Activity):
		String url=getIntent().getStringExtra("url");
		//load the corresponding HTML-document to the viewer area:
		viewerArea.loadUrl(url);
		
		
		//setup "Close window" button:
		Button backToActivityButton = 
					(Button)findViewById(R.id.web_content_viewer_close_button);
		backToActivityButton.setOnClickListener
		(new View.OnClickListener() {
		        // finish closes the viewer and returns to the activity that started it.
		        public void onClick(View view)
		        	{finish();} /* end of onClick(View view){} */
		      }
		);//end of anonymous OnClickListener implementation
	}//end of onCreate(.)
	//*************************************************************************		

}//end of "public class HTML_Viewer extends Activity "
//*******************************************************************************
