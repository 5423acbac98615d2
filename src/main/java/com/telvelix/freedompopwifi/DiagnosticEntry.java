/*
 * Holds one diagnostics row as read by DiagnosticsTable.getDiagnostics, with zero or empty
 * defaults until the cursor fills each field.
 */
package com.telvelix.freedompopwifi;

public class DiagnosticEntry 
{
	final DiagnosticsTable table;
	
	public Long id;
	public Integer category;
	public String subject;
	public String message;
	public Long time;
	
	public DiagnosticEntry(DiagnosticsTable table) 
	{
		this.table = table;
		
		id = 0L;
		category = 0;
		subject = "";
		message = "";
		time = 0L;		
	}
}
