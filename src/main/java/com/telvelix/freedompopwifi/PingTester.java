package com.telvelix.freedompopwifi;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;

//TESTS ROUND TRIP PING LATENCY
//--------------------------------------------------------------------------------------

public class PingTester extends SharedWorker {

	//PROPERTIES
	private Boolean pinging = false;
	/**
	 * -1 means no latency was parsed or measured, and it is what ping returns on failure.
	 */
	private Integer latencyMs = -1;
	private Integer ttl = 255;
	private String lastHost = "";

	/** Settings key of a host that every ping goes to in place of the one named (127.0.0.1 in tests); "" for none. */
	public static final String PING_HOST = "PingHost";

	//METHOD - CREATE OBJECT
	public PingTester(AppContext shared) {
		super(shared);
	}

	//SEND A PING OR IMCP USING SHELL CALL AND REMOTE SERVER
	//--------------------------------------------------------------------------------------
	public Integer ping(String address) {
		// Always passes true, so the reachability fallback is tried whenever shell output gives no
		// latency.
		return pingHost(address, true);
	}
	private Integer pingHost(String address, boolean isLocal) {

		//LOCAL VAR
		latencyMs = -1;
		ttl = 255;
		// An empty address falls back to the built-in target host.
		String host = address.length()==0 ? "www.pingtarget.example" : address ;
		String setHost = shared.getSettings().getString(PING_HOST, "");
		if (setHost.length() > 0)
			host = setHost;

		//ASSUME FAILURE
		try {

			//SEND PING			
			pinging = true;
			String output = "";

			//PING HOST WITH TTL TO GET TTL AND LATENCY
			output = runPing(host, ttl);
			String target = host;

			//SEE IF THE RESPONSE HAS TIME TO LIVE EXCEEDED
			int index = output.indexOf("Time to live exceeded");
			if (index>=0){

				//LOOK FOR A BACKET IN THE MESSAGE AFTER FROM
				int fromIndex = output.lastIndexOf("From ", index);
				int startIndex = output.lastIndexOf("(", index);
				// Use the parenthesised address only if the bracket comes after the last "From "
				// before the message; otherwise take the word after "From ".
				if (startIndex>=0 && (fromIndex==-1 || startIndex>fromIndex)){
					startIndex+=1;
					String tmp = output.substring(startIndex);
					startIndex = 0;
					int endIndex = tmp.indexOf(")");
					if (endIndex>=0){
						target = tmp.substring(startIndex, endIndex);
						output = runPing(target, 255);
					}
				} else {
					//LOOK FOR A FROM TO TAKE OVER HOST
					if (fromIndex>=0){
						// Skips the five characters of "From ".
						fromIndex+=5;
						String tmp = output.substring(fromIndex);
						int endIndex = tmp.indexOf(" ");
						if (endIndex>=0){
							target = tmp.substring(0, endIndex);
							output = runPing(target, 255);							
						}
					}
				}

			}
			lastHost = target;

			//SEARCH FOR THE WORD TIME=
			index = output.indexOf("time=");

			//IF FOUND THEN GET THE SUBSEQUENT NUMBER
			if (index>=0){
				// Skips "time=". The integer part ends at a dot, or else at a space, within 4
				// characters: "time=23.4 ms" gives 23 and "time=8 ms" gives 8. Values of 4 or more
				// digits leave -1.
				index += 5;
				String tmp = output.substring(index);
				int endIndex = tmp.indexOf(".");
				if (endIndex<0 || endIndex>4)
					endIndex = tmp.indexOf(" ");
				if (endIndex>=0 && endIndex<=4) {
					String latencyStr = tmp.substring(0, endIndex);

					//SET THE PING VALUE TO THE PARSED NUMBER
					if (latencyStr.length()>0 && latencyStr.length()<4)
						latencyMs = Integer.parseInt(latencyStr);
				}

			}

			//SEARCH FOR THE WORD TTL=
			index = output.indexOf("ttl=");					

			//IF FOUND THEN GET THE SUBSEQUENT NUMBER
			if (index>=0){	
				// Skips "ttl=" and cuts the value the same way as the latency: "ttl=54 " gives 54.
				index += 4;
				String tmp = output.substring(index);
				int endIndex = tmp.indexOf(".");
				if (endIndex<0 || endIndex>4)
					endIndex = tmp.indexOf(" ");
				if (endIndex>=0 && endIndex<=4) {
					String ttlStr = tmp.substring(0, endIndex);

					//SET THE TTL VALUE TO THE PARSED NUMBER
					if (ttlStr.length()>0 && ttlStr.length()<4){

						Integer n = Integer.parseInt(ttlStr);
						// Hops are counted back from the next initial TTL of 63, 127 or 255, plus
						// 2. For example 54 gives 11, 118 gives 11 and 250 gives 7.
						Integer ttlParsed = 0;

						//ESTIMATE HOPS FROM THE NEAREST COMMON INITIAL TTL
						if (n<=63)
							ttlParsed = (63-n) + 2;
						else
							if (n<=127)
								ttlParsed = (127-n) + 2;						
							else
								ttlParsed = (255-n) + 2;
						// ttl only ever decreases from its starting 255.
						if (ttl > ttlParsed)
							ttl = ttlParsed;

					}
				}
			}

			//IF FAILED, LOG OUTPUT FOR DEBUG
			if (latencyMs==-1){
				Log.debug("Ping failed: ICMP "+ ttl.toString() +" hops "+ latencyMs.toString() +" ms\n"+ output);
			}

		} catch (Exception e) {Log.debug("Ping failed: "+ e.toString());}

		// This runs even if the shell attempt threw, because latencyMs is still -1 then.
		try {

			//TRY ACCESSING REMOTE SERVER VIA TCP
			if (latencyMs==-1){
				// Reports the original host, not any router address taken above.
				lastHost = host;
				pinging = false;
				if (isLocal){
					InetAddress hostAddress = InetAddress.getByName(host);
					Long t1 = Clock.now();
					// Probe with TTL 255 and a 500 ms timeout. Latency is the wall-clock time
					// around the call. getByInetAddress gives null for a non-local address, and
					// isReachable then uses any interface.
					if (hostAddress.isReachable(NetworkInterface.getByInetAddress(hostAddress), 255, 500))
						latencyMs = (int)(Clock.now() - t1);
					if (latencyMs!=-1) 
						Log.debug("Ping TCP: "+ latencyMs.toString() +" ms");
					else
						Log.debug("Ping TCP address not reachable: " + hostAddress);
				}
			}
		} catch (Exception e) {Log.debug("Ping TCP failed: "+ e.toString());}

		//RESULTS
		return latencyMs;

	}

	//PINGS HOST WITH SHELL ROUTINE AND RETURNS CONSOLE OUTPUT TO STRING
	//-------------------------------------------------------------------------------
	private String runPing(String host, int ttlNum) {

		//INITIALIZE
		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader bufferedReader = null;
		String output = "";
		Process process = null;

		// Any failure leaves output empty, which the caller parses as no latency.
		try {

			//LAUNCH PING COMMAND, HOST PASSED AS A SINGLE ARGUMENT
			process = Runtime.getRuntime().exec(new String[] {
					"ping", "-t", Integer.toString(ttlNum), "-W", "3", "-c", "1", "-v", host});

			//WAIT FOR PING TO FINISH
			process.waitFor();			

			//GET DATA
			inputStream = process.getInputStream();
			inputStreamReader = new InputStreamReader(inputStream);
			bufferedReader = new BufferedReader(inputStreamReader);

			//BUILD STRING FOR PING OUTPUT
			StringBuffer write = new StringBuffer();
			String line = "";
			while ((line = bufferedReader.readLine()) != null) {
				write.append(line);
				// Lines are joined with '\r' so the searches run over the whole output as one
				// string.
				write.append('\r');
			}
			output = write.toString();

		} catch (Exception e) {
		} finally {
			// Each close is guarded on its own so one failure does not skip the rest.
			try {if (bufferedReader != null) bufferedReader.close();} catch (Exception e){}
			try {if (inputStreamReader != null) inputStreamReader.close();} catch (Exception e){}
			try {if (inputStream != null) inputStream.close();} catch (Exception e){}
			// Destroying the finished process closes its other pipes as well.
			if (process != null) process.destroy();
		}
		return output;

	}

	/** @return true while Android has not validated the Wi-Fi network's internet access, so the app checks it itself */
	public Boolean needsInternetCheck() {
		return !shared.getWifiHelper().isValidated();
	}

}
