package com.telvelix.freedompopwifi;

/**
 * The preapproval of the network the device is on: the preapproveds row id it matched (0 for
 * none), the BSSID and its signal.
 */
public class PreapprovalEntry
{
	public Long preapprovedId = 0L;
	public String bssid = "";
	public Integer signal = 0;
}
