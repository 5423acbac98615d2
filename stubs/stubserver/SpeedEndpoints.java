package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in server's speed-test paths: "_assets/speedtest/500k.bmp", the file the speed test
 * downloads (a 500 kB grey bitmap made here, sent at about 20 Mbps), and "speedrecords", which takes the uploaded speed
 * records ("rec", a list) and keeps them for {@link #received()}.
 */
public class SpeedEndpoints {
	public static final String FILE_PATH = "_assets/speedtest/500k.bmp";

	private static final List<JSONObject> records = new ArrayList<>();

	static void register(StubServer server) {
		final byte[] file = bitmap(400, 416);
		server.addEndpoint(FILE_PATH, exchange -> {
			// sent in 50 kB pieces 20 ms apart: about 20 Mbps, like a real link
			exchange.getResponseHeaders().set("Content-Type", "image/bmp");
			exchange.sendResponseHeaders(200, file.length);
			try (java.io.OutputStream out = exchange.getResponseBody()) {
				for (int at = 0; at < file.length; at += 50000) {
					out.write(file, at, Math.min(50000, file.length - at));
					out.flush();
					Thread.sleep(20);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		server.addJson("speedrecords", (request, data) -> {
			JSONArray rec = request.getJSONArray("rec");
			synchronized (records) {
				for (int i = 0; i < rec.length(); i++)
					records.add(rec.getJSONObject(i));
			}
			return HotspotEndpoints.ok();
		});
	}

	/** @return the speed records uploaded to any stub server so far */
	public static List<JSONObject> received() {
		synchronized (records) {
			return new ArrayList<>(records);
		}
	}

	/** A 24-bit bitmap of the given size, all mid grey. */
	static byte[] bitmap(int width, int height) {
		int row = (width * 3 + 3) & ~3, size = 54 + row * height;
		byte[] bmp = new byte[size];
		java.util.Arrays.fill(bmp, 54, size, (byte) 0x80);
		java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(bmp).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("BM".getBytes(StandardCharsets.US_ASCII)).putInt(size).putInt(0).putInt(54);
		b.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24).putInt(0)
				.putInt(row * height).putInt(2835).putInt(2835).putInt(0).putInt(0);
		return bmp;
	}
}
