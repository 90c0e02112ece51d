/*
 * Holds one received message with its id and time; getSubText formats that time for display.
 */
package com.be.commotion.util;

import android.text.format.DateFormat;

import java.util.Date;

public class Notification {

	public int notificationId;
	public String message;
	public Date messageDate;
	
	public String getSubText()
	{
		return (String) DateFormat.format("MMM dd, yyyy hh:mm:ss", messageDate);
	}
	
}
