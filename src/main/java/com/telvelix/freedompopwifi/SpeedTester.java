package com.telvelix.freedompopwifi;

import java.util.ArrayList;

//MEASURES CAPACITY USING SPEED TEST THROUGHPUT
//--------------------------------------------------------------------------------------

public class SpeedTester extends SharedWorker {

	/** Host of the built-in speed-test file. */
	static final String BUILT_IN_HOST = "http://static.hotspot.example/";

	//LOCK FOR THE SPEED CHECK THREAD
	static final Object lock = new Object();

	//PROPERTIES
	private Boolean needsLoad = true;
	/**
	 * Sampling thread started and stopped around each measurement by startLoadThread and
	 * stopLoadThread.
	 */
	ThroughputThread loadThread = null;
	Long sampleIntervalMs = 4000L;
	private Boolean loading = false;
	Long currentSpeed = 0L;
	Long shortDuration = 3000L;
	Long longDuration = 10000L;
	private String speedUrl = "";
	private Long loadDuration = 0L;
	private Long loadLimit = 0L;
	private Integer getCount = 0;
	/**
	 * Caps fetches at this many per second of load window. For example a 3000 ms window allows
	 * 6*3000/1000 = 18 gets.
	 */
	private Integer maxGetRatio = 6;

	Boolean checking = false;
	SpeedCheckThread checkThread = null;
	Long recentWindowMs = 30000L;
	Long retryDelayMs = 2000L;
	Long captivePollMs = 10000L;
	Long idlePollMs = 5000L;
	Long slowPollMs = 60000L;
	Long loadedPollMs = 120000L;
	Long portalPollMs = 30000L;
	Long finalPollMs = 120000L;
	Long threshold = 0L;
	Long lastResult = 0L;

	Boolean recording = false;
	RecordThread recordThread = null;
	private Long ticks = 0L;
	Long recordingIntervalMs = 30000L;
	/**
	 * With no stored value, recording has no end.
	 */
	Long duration = Long.MAX_VALUE;
	/**
	 * Two minutes in milliseconds, 120000.
	 */
	private Long frequency = 2*60*1000L;
	private Long lastTicks = 0L;

	//METHOD - CREATE OBJECT
	public SpeedTester(AppContext shared) {
		super(shared);
		// Resumes recording after a restart if the stored flag was left on. isRecording reads the
		// store first.
		if (isRecording())
			startRecordThread();
	}

	//METHOD - LOAD SETTINGS
	//--------------------------------------------------------------------------------------
	public void loadSettings(){

		//LOAD SCHEDULE FROM STORE
		if (needsLoad) {
			// The store is read once. After that the setters keep the field and the store in step.
			recording = shared.getPreferences().getBoolean("SpeedRecording", recording);
			ticks = shared.getPreferences().getLong("SpeedTicks", ticks);
			duration = shared.getPreferences().getLong("SpeedDuration", duration);
			frequency = shared.getPreferences().getLong("SpeedFrequency", frequency);
			lastTicks = shared.getPreferences().getLong("SpeedLastTicks", lastTicks);
			needsLoad = false;
		}

	}

	//MEASURE CURRENT SPEED AND RETURN TO HANDLER AND LOG
	//--------------------------------------------------------------------------------------
	public Long measureAmbient() {

		//RUN THROUGHPUT THREAD BRIEFLY TO SAMPLE AMBIENT SPEED
		try {
			// A one-second sample with no fetches. Leaving loading false makes getSignedSpeed
			// report this value as negative (ambient).
			startLoadThread();
			Thread.sleep(1000);
			stopLoadThread();
			loading = false;
		} catch (InterruptedException ex){
			// A stop request: the sampler ends and the interrupt is kept for the check thread.
			stopLoadThread();
			Thread.currentThread().interrupt();
		} catch (Exception ex){
		}

		//LOG DISPLAY
		Log.debug("Ambient Speed: "+ DataFormat.formatBitrate(currentSpeed, 1));
		return currentSpeed;
	}

	//MEASURE SPEED AND RETURN TO HANDLER AND LOG
	//--------------------------------------------------------------------------------------
	public Long measureSpeed() {

		//USE SHORT DURATION FOR MEASUREMENT AND NO LIMIT
		return loadSpeed("", shortDuration, 0L);

	}

	//METHOD - LOAD SPEED FOR A GIVEN TIMEOUT, AND WAIT FOR COMPLETION AND RETURN BITRATE
	//--------------------------------------------------------------------------------------
	final Long loadSpeed(final String source, final Long timeoutMs, final Long limitToThreshold) {

		//GET BEST SOURCE URL
		String url = source;
		// URL order: the given source, then the "speedtest" hotspot entry, then the built-in URL.
		if (url.length()==0){
			HostsTable.Host hotspot = shared.getDatabaseHelper().getHostsTable().find("speedtest");
			if (hotspot!=null)
				url = hotspot.url;
		}
		if (url.length()==0)
			url = "http://static.hotspot.example/_assets/speedtest/500k.bmp";
		// With the server setting (ServerUrl) set, the built-in file is fetched from that server.
		if (url.startsWith(BUILT_IN_HOST) && shared.getSettings().getString(WebRequests.SERVER_URL, "").length() > 0)
			url = shared.getWebRequests().getBaseUrl() + url.substring(BUILT_IN_HOST.length());

		//USE SHORT DURATION IF TIMEOUT IS TOO SHORT
		Long duration = timeoutMs;
		// Timeouts of 1000 ms or less become shortDuration (3000 ms).
		if (duration <= 1000)
			duration = shortDuration;

		Log.debug("Apply load");
		// startLoadThread zeroes currentSpeed and loading, so it must run before the fields below
		// are set and the loaders start.
		startLoadThread();
		this.speedUrl = url;
		this.getCount = 0;
		this.loadDuration = duration;
		this.loadLimit = limitToThreshold;
		// Two extra loaders plus this thread run runLoad at once, sharing speedUrl, loadDuration,
		// loadLimit and getCount. Those fields must be set first.
		LoadThread thread1 = new LoadThread(this);
		LoadThread thread2 = new LoadThread(this);
		thread1.start();
		thread2.start();
		// Returns when this thread's own runLoad ends. The two extra loaders are not joined.
		runLoad();
		stopLoadThread();
		// Marks currentSpeed as a loaded measurement, so getSignedSpeed reports it as positive.
		loading = true;
		Long speed = currentSpeed;
		Log.debug("Loaded Speed: "+ DataFormat.formatBitrate(speed, 1) +
				" ("+ getCount.toString() +" gets of "+ url +")");
		WifiEventDispatcher.dispatchSpeedMeasured(getCount, speed);

		return speed;
	}

	//METHOD - GET CURRENT CAPACITY OR NEGATIVE VALUE IF JUST AMBIENT CAPACITY
	//--------------------------------------------------------------------------------------
	public Long getSignedSpeed() {
		// The sign tells loaded from ambient: an ambient 5,000,000 reads as -5,000,000.
		return (loading ? 1L : -1L) * currentSpeed;
	}

	//METHOD - LOADER THREAD START
	//--------------------------------------------------------------------------------------
	private void startLoadThread() {

		//CREATE LOAD THREAD
		stopLoadThread();
		// stopLoadThread always clears loadThread, so a fresh sampler is started every time.
		if (loadThread == null){
			shared.getSystemMonitor().resetMonitor();
			loading = false;
			currentSpeed = 0L;
			loadThread = new ThroughputThread(this);
			if (loadThread != null)
				loadThread.start();
		}

	}

	//METHOD - LOADER THREAD STOP
	//--------------------------------------------------------------------------------------
	private void stopLoadThread() {

		//KILL LOAD THREAD
		if (loadThread != null){
			try {
				// Only interrupts; the old thread is not waited for.
				loadThread.interrupt();
			} catch (Exception ex){
			}
			loadThread = null;
		}
	}

	//METHOD - LOAD BY FETCHING URL FROM HOTSPOT FOR X SECONDS
	//--------------------------------------------------------------------------------------
	final void runLoad() {

		try {

			Long t1 = Clock.now();
			Integer errorCount = 0;
			while (Clock.now() - t1 < this.loadDuration){

				//EXIT EARLY IF DETERMINED THAT WE EXCEEDED THRESHOLD
				if (this.loadLimit!=0 && this.currentSpeed >= this.loadLimit){
					Log.debug("Load ended early, already achieved more than "
							+ DataFormat.formatBitrate(this.loadLimit, 1)
							+ " with " + DataFormat.formatBitrate(this.currentSpeed, 1));
					return;
				}

				//FETCH URL ON GIVEN INTERVAL UNTIL SPEED TEST DURATION COMPLETES
				// Three loaders count at once, so each increment is taken under the tester's lock.
				synchronized (this) {
					getCount += 1;
				}
				// Only the time left in the window is passed to fetch, so no fetch starts once the
				// window is spent.
				Integer waitTime = (int)(this.loadDuration - (Clock.now() - t1));
				if (waitTime>0){
					String response = shared.getServer().fetch(this.speedUrl, ServerClient.defaultAgent(), 1000,
							waitTime, false, "", "", "", "", false);
					// An empty reply or one starting with "{" counts as an error. Three errors in
					// a row end this loader, a success resets the count, and each error pauses 100
					// ms.
					if (response.length()==0 || response.substring(0,1).equals("{")){
						errorCount += 1;
						if (errorCount>=3)
							return;
						Thread.sleep(100);
					} else {
						errorCount = 0;
					}

				}

				//FOR QUICK DOWNLOADS, DON'T EXCEED MAX GET/DURATION RATIO
				if (getCount >= maxGetRatio*loadDuration/1000)
					break;

			}
		} catch (InterruptedException e) {
			// Kept for the caller: a check thread that was asked to stop ends at its next wait.
			Thread.currentThread().interrupt();
		}

	}

	//METHOD - GET STATUS OF SPEED CHECK
	//--------------------------------------------------------------------------------------	
	public Boolean isChecking() {
		return checking;
	}

	//METHOD - START SPEED CHECK AGAINST A THRESHOLD
	//--------------------------------------------------------------------------------------
	public void startSpeedCheck(Long threshold) {
		// startSpeedCheck replaces a running check; startOngoingCheck leaves a running one alone.
		beginCheck(true, threshold);
	}	
	public void startOngoingCheck(Long threshold) {
		beginCheck(false, threshold);
	}
	private void beginCheck(final Boolean allowRestart, final Long threshold) {

		//EXIT IF QUEUE IS RUNNING AND RESTART IS FALSE
		if (checkThread!=null){
			if (allowRestart)
				stopCheck();
			else
				return;
		}		

		//CREATE THREAD
		shared.getSystemMonitor().resetMonitor();
		// Threshold and lastResult are reset before the thread starts, so it reads this check's
		// values.
		this.threshold = threshold;
		lastResult = 0L;
		// Same lock the check thread takes in its finally block to clear these fields.
		synchronized(lock){
			checking = true;
			checkThread = new SpeedCheckThread(this);
			if (checkThread != null)
				checkThread.start();
		}

	}	

	//METHOD - STOP SPEED CHECK
	//--------------------------------------------------------------------------------------	
	public void stopCheck() {

		//KILL THREAD
		synchronized(lock){
			// Only interrupts. The thread also clears these fields under the lock as it exits.
			if (checkThread!=null) {
				try {
					checkThread.interrupt();
				} catch (Exception e){}
				checkThread = null;
				checking = false;
			}
		}

	}

	//METHOD - GET SPEED RECORDING FLAGS
	//--------------------------------------------------------------------------------------
	public Boolean isRecording() {
		// Getters load the store lazily. Setters write through and commit at once.
		loadSettings();
		return recording;
	}
	public void setRecording(Boolean recording) {
		this.recording = recording;
		shared.getPreferences().putBoolean("SpeedRecording", recording);
		shared.getPreferences().commit();
	}
	public Long getTicks() {
		loadSettings();
		return ticks;
	}
	public void setTicks(Long ticks) {
		this.ticks = ticks;
		shared.getPreferences().putLong("SpeedTicks", ticks);
		shared.getPreferences().commit();
	}
	public Long getLastTicks() {
		loadSettings();
		return lastTicks;
	}
	public void setLastTicks(Long lastTicks) {
		this.lastTicks = lastTicks;
		shared.getPreferences().putLong("SpeedLastTicks", lastTicks);
		shared.getPreferences().commit();		
	}
	public void setDuration(Long duration) {
		this.duration = duration;
		shared.getPreferences().putLong("SpeedDuration", duration);
		shared.getPreferences().commit();		
	}
	public Long getFrequency() {
		loadSettings();
		return frequency;
	}
	public void setFrequency(Long frequency) {
		this.frequency = frequency;
		shared.getPreferences().putLong("SpeedFrequency", frequency);
		shared.getPreferences().commit();
	}

	//METHOD - START RECORD SPEED DATAPOINTS
	//--------------------------------------------------------------------------------------
	public void startRecording(Long duration, Long frequency){

		// Ignored while a record thread exists. Otherwise the start is stamped now and lastTicks
		// reset to 0.
		if (recordThread==null){

			//SAVE TIMER PARAMETERS
			setTicks(Clock.now());
			setDuration(duration);
			setFrequency(frequency);
			setLastTicks(0L);

			//START THREAD
			startRecordThread();

		}
	}
	private void startRecordThread(){

		//SET PROPERTY TO SAVE THIS TO STATE
		setRecording(true);

		//CREATE AND START THREAD
		if (recordThread == null) {
			recordThread = new RecordThread(this);
			if (recordThread != null)
				recordThread.start();
		}
	}
	public void stopRecording(){

		//KILL THREAD
		if (recordThread != null){
			try {
				recordThread.interrupt();
			} catch (Exception e){}
			recordThread = null;
		}

		//SET PROPERTY TO SAVE THIS TO STATE
		setRecording(false);

	}
	public void saveRecord() {

		ArrayList<SpeedRecord> speedRecords = new ArrayList<SpeedRecord>();

		//GET CALCULATED RATE
		try {
			// Drives load only. The record uses the traffic rate, not the returned speed.
			measureSpeed();
		} catch (Exception ex){
		}

		//ONLY RECORD DATA POINT IF THERE IS ENOUGH DATA TO USE
		if (shared.getSystemMonitor().bytesPerSecond() != 0){
			SpeedRecord speedRecord = shared.speedRecords().newRecord();
			speedRecord.ticks = Clock.now();
			speedRecord.ssid = shared.getWifiHelper().getSsid();
			speedRecord.deviceId = shared.device().deviceId();
			speedRecord.osVersion = shared.device().osVersion();
			speedRecord.bssid = shared.getWifiHelper().getBssid();
			speedRecord.appVersion = AppInfo.getVersion();
			// Bytes per second times 8 gives bits: 62,500 B/s becomes 500,000.
			speedRecord.bitrate = shared.getSystemMonitor().bytesPerSecond() * 8;
			speedRecord.latitude = shared.getLocation().getLatitude();
			speedRecord.longitude = shared.getLocation().getLongitude();
			speedRecord.accuracy = shared.getLocation().getAccuracy();
			speedRecords.add(speedRecord);
			shared.speedRecords().add(speedRecords);
		}

	}
	public void flushRecords() {

		//FLUSH WHEN MORE THAN ONE RECORD IS STORED
		try {
			// Sends only when at least two records are stored.
			if (shared.speedRecords().records().size()>1)
				shared.getServer().sendRecords();
		} catch (Exception ex){
			Log.error(ex);
		}

	}

}
