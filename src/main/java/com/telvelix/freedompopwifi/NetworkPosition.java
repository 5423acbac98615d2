package com.telvelix.freedompopwifi;

/**
 * A position found for a network (NetworksTable.findMatch), in degrees.
 */
public class NetworkPosition
{
	public Double latitude = 0.;
	public Double longitude = 0.;
}
