package com.jalrero.dysolve.session.gui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalrero.dysolve.R;

//*******************************************************************************
//                         class InfoPanel                               
//*******************************************************************************
public class InfoPanel extends Activity implements View.OnClickListener
{

    //*************************************************************************
    // Lifecycle methods                                  
    //*************************************************************************	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//set activity's layout:
		setContentView(R.layout.info_panel);
		// This must run after setContentView; before that, findViewById has no views to find.
		initializeWindowComponents();
		
	}//end of onCreate(.)
	//*************************************************************************	
		
    //*************************************************************************
    // Listener implementation                                
    //*************************************************************************		
	@Override
	public void onClick(View view)
	{//purpose: respond to clicks on this panel's components
	 //		
		switch (view.getId())
        {        
			// The homepage link opens through whichever app handles ACTION_VIEW for an http URI.
			// If no app is installed for it, startActivity throws ActivityNotFoundException.
			case R.id.info_panel_link_to_homepage:
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://www.solver-tools.example"));
					startActivity(intent);
					break;
			case R.id.info_panel_back:
					this.finish();
					break;
        }//end of switch(view.getId())
		
	}//end of  onClick(View view)
	//*************************************************************************	
	
    //*************************************************************************
    // intialization area                              
    //*************************************************************************	
	private void initializeWindowComponents()
	{//purpose: initialize specific window components
	 //         and connect them with handlers
	 //Note: this method is called once at Activity startup 	 		
		//assign reference for TextView for HomePage-link:
		TextView link = (TextView)findViewById(R.id.info_panel_link_to_homepage);
		// Setting a click listener also makes the TextView clickable, so the plain text acts as a
		// link.
		link.setOnClickListener(this);
		
		Button backToActivityButton = (Button)findViewById(R.id.info_panel_back);
		// Both components share this activity's onClick, and it tells them apart by view id.
		backToActivityButton.setOnClickListener(this);

		
	}//end of initializeWindowComponents()
	//************************************************************************	
	
}
//*******************************************************************************
