/*
 * Holds one feedback row with its coordinates in degrees; FeedbacksTable converts them to and from
 * stored millionths, and category starts at 100 rather than 0.
 */
package com.telvelix.freedompopwifi;

public class FeedbackEntry 
{
	final FeedbacksTable table;
	
	public Long id;
	public String bssid;
	public String ssid;
	public Double latitude;
	public Double longitude;
	public Long objectId;
	public String name;
	public String email;
	public Integer category;
	public String subject;
	public String message;
	public Long time;
	
	public FeedbackEntry(FeedbacksTable table) 
	{
		this.table = table;
		
		id = 0L;
		bssid = "";
		ssid = "";
		latitude = 0.;
		longitude = 0.;
		objectId = 0L;
		name = "";
		email = "";
		category = 100;
		subject = "";
		message = "";
		time = 0L;
	}
}
