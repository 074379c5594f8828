package com.jalrero.dysolve.session.gui;

public class KEY {
	public final static int SET_X_LOCATION  		= 1;
	public final static int SET_Y_LOCATION  		= 2;

/**
 * Performs mapping between textual name of the setting element and its equalent integer identificator
 * @param key
 * @return
 */
	public static int GetSettingKey(String key) 
	{
		// Returned values match the tags getPosition accepts.
		if ( key.equals("locationX") ) return SET_X_LOCATION;
		else
		if ( key.equals("locationY") ) return SET_Y_LOCATION;		
		
		// Callers must treat -101 as unknown.
		return -101; // unknown key
	}
}
