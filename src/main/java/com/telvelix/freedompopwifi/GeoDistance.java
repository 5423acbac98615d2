package com.telvelix.freedompopwifi;

/**
 * Distances on the earth's surface, in metres.
 */
public class GeoDistance {
	private static final double EARTH_RADIUS = 6371000D;

	/** Great-circle distance between two positions, in metres. */
	public static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return EARTH_RADIUS * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** The latitude that lies the given metres north (negative: south) of the position. */
	public static Double offsetLatitude(Double latitude, Double longitude, Long metres) {
		return latitude + Math.toDegrees(metres / EARTH_RADIUS);
	}

	/** The longitude that lies the given metres east (negative: west) of the position. */
	public static Double offsetLongitude(Double latitude, Double longitude, Long metres) {
		return longitude + Math.toDegrees(metres / (EARTH_RADIUS * Math.cos(Math.toRadians(latitude))));
	}
}
