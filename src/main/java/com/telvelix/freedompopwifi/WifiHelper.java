package com.telvelix.freedompopwifi;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Wraps WifiManager and ConnectivityManager for the app. The WifiManager is fetched lazily and
 * kept. enableWifi and disableWifi block the calling thread for up to toggleTimeoutMs.
 */
public class WifiHelper
{
    //Helper function for other classes in verifying the WifiManager is ready for work
    private AppContext appContext = null;
    private WifiManager wifiManager = null;
    private WifiInfo connectionInfo = null;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True until ensureMacLoaded has read the persisted address, then false.
     */
    private Boolean macLoaded = true;
    private String macAddress = "";
    /**
     * Upper bound in milliseconds on how long enableWifi and disableWifi poll for the new state.
     */
    private Long toggleTimeoutMs = 10000L;
    private Long defaultTimeoutMs = 10000L;
    /**
     * Full list of KnownBssid entries from the latest getScanEntries, including trusted and weak
     * ones. It is replaced as a whole rather than edited.
     */
    private ArrayList scanEntries = new ArrayList();
    /**
     * The SSID the process is considered bound to; empty means unbound. The field is
     * package-private, so other classes in this package can read and set it.
     */
    String boundNetwork = "";
    /**
     * Set by the wifi network callback: the bound network has link properties, and it has been
     * validated as reaching the internet.
     */
    Boolean linkProperties = false;
    Boolean validated = false;
    /**
     * When addAndConnect last added and enabled a configuration.
     */
    private Long pendingConfigTime = 0L;
    /**
     * Non-null once bindToWifi has registered a callback, which stops it from registering another.
     */
    private ConnectivityManager.NetworkCallback networkCallback = null;
    private OpenNetworkConfigurer openConfigurer = null;
    private WepConfigurer wepConfigurer = null;
    private WpaConfigurer wpaConfigurer = null;
    private EapConfigurer eapConfigurer = null;

    /**
     * One configurer per security type, all sharing the app context. addAndConnect picks one by
     * the security string.
     */
    public WifiHelper(AppContext ac)
    {
        appContext = ac;

        openConfigurer = new OpenNetworkConfigurer(appContext);
        wepConfigurer = new WepConfigurer(appContext);
        wpaConfigurer = new WpaConfigurer(appContext);
        eapConfigurer = new EapConfigurer(appContext);
    }

    /**
     * Loads the persisted address once. macLoaded is true until the first call and false
     * afterwards, so later calls keep the in-memory value.
     */
    public void ensureMacLoaded()
    {
        if (macLoaded)
        {
            // Assigning the stored value before the check lets setMacAddress("") see a change from
            // the placeholder, so the empty value is written back to settings.
            macAddress = appContext.getSettings().getString("XMacAddress", "", true);

            //If we loaded a phony mac address, clear it
            if (macAddress.indexOf("00:00:00:00") >= 0)
            {
                setMacAddress("");
            }

            macLoaded = false;
        }
    }

    /**
     * The pattern is compiled on every call and must match the whole string. An invalid pattern
     * throws PatternSyntaxException.
     */
    public Boolean matchesPattern(String p, String str)
    {
        Pattern pattern = Pattern.compile(p);

        return pattern.matcher(str).matches();
    }

    //Update the local connection info
    public void refreshConnectionInfo()
    {
        // The no-argument overloads below pass this snapshot along. While it is null, each of them
        // queries the wifi manager afresh.
        connectionInfo = this.queryConnectionInfo();
    }

    //Clear the local connection info
    public void clearConnectionInfo()
    {
        connectionInfo = null;
    }

    //Return the connection info from the wifi manager
    public WifiInfo queryConnectionInfo()
    {
        // Returns null when the wifi service is unavailable or the call throws, so every caller
        // has to handle null.
        try
        {
            //Get the connection info from the wifi manager
            if (wifiManager == null)
            {
                wifiManager = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
            }

            if (wifiManager != null)
            {
                return wifiManager.getConnectionInfo();
            }
        }
        catch (Exception ex)
        {
            Log.error(ex, false);
        }

        return null;
    }

    //Set the current mac address (used to detect mac address changes)
    public void setMacAddress(String address)
    {
        if (address == null)
        {
            address = "";
        }

        // Any address containing the run 00:00:00:00 is treated as a placeholder, so
        // 02:00:00:00:00:00 is stored as an empty string.
        if (address.indexOf("00:00:00:00") >= 0)
        {
            address = "";
        }

        //Has the mac address changed?
        if (!macAddress.equals(address))
        {
            //Set mac address and save with persisted settings
            macAddress = address;
            // Settings are written only when the normalized value differs, so repeated calls with
            // the same address cause no write.
            appContext.getSettings().putString("XMacAddress", macAddress, true);
            appContext.getSettings().save();
        }
    }

    //Attempt to get the device's mac address if we haven't already done so
    public String getMacAddress()
    {
        ensureMacLoaded();

        // The wifi manager is asked only while no address is known. Once set, the stored value is
        // returned until setMacAddress changes it.
        if (macAddress.length() == 0)
        {
            try
            {
                WifiInfo wifiInfo = queryConnectionInfo();

                if (wifiInfo != null)
                {
                    setMacAddress(wifiInfo.getMacAddress());
                }
            }
            catch (Exception ex)
            {
                Log.error(ex, false);
            }
        }

        return macAddress;
    }

    //Get the current channel from the frequency
    public Integer frequencyToChannel(int f)
    {
        // Integer division maps each band onto channel numbers: 2437 gives (2437 - 2412) / 5 + 1 =
        // 6, 5180 gives 145 / 5 + 7 = 36, and 4940 gives 25 / 5 + 183 = 188. A frequency outside
        // all three ranges, such as 5900, comes back unchanged, so a caller can receive a
        // frequency where a channel is expected.
        if (f == 2484)
        {
            //2.4 channel 14 sits 12 MHz above channel 13, off the 5 MHz grid
            return 14;
        }

        if ((f >= 2412) && (f <= 2484))
        {
            //2.4
            return (f - 2412) / 5 + 1;
        }
        else if ((f >= 4915) && (f <= 4980))
        {
            //4.9
            return (f - 4915) / 5 + 183;
        }
        else if ((f >= 5035) && (f <= 5825))
        {
            //5
            return (f - 5035) / 5 + 7;
        }
        else
        {
            return f;
        }
    }
    /**
     * Uses the same band boundaries as frequencyToChannel. It returns 24 for the 2412-2484 range,
     * 50 for both the 4915-4980 and 5035-5825 ranges, and the frequency itself outside them.
     */
    public Integer frequencyToChannelWidth(int f)
    {
        if ((f >= 2412) && (f <= 2484))
        {
            //2.4
            return 2*12;
        }
        else if ((f >= 4915) && (f <= 4980))
        {
            //4.9
            return 5*10;
        }
        else if ((f >= 5035) && (f <= 5825))
        {
            //5
            return 5*10;
        }
        else
        {
            return f;
        }
    }

    // Determine if wifi is enabled
    public Boolean isWifiEnabled()
    {
        //Get the wifi manager
        if (wifiManager == null)
        {
            wifiManager = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
        }

        //Return wifi manager enabled value
        if (wifiManager == null)
        {
            // A missing wifi service reads as disabled.
            return false;
        }
        else
        {
            return wifiManager.isWifiEnabled();
        }
    }

    //Determine if wifi is being switched on
    public Boolean isEnabling()
    {
        if (wifiManager == null)
        {
            wifiManager = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
        }

        return wifiManager != null && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING;
    }

    /**
     * A configuration added by addAndConnect stays pending until the device associates or
     * toggleTimeoutMs passes.
     */
    public Boolean hasPendingConfig()
    {
        return pendingConfigTime > Clock.now() - toggleTimeoutMs && !isAssociated();
    }

    public Boolean hasLinkProperties()
    {
        return linkProperties;
    }

    public Boolean isValidated()
    {
        return validated;
    }
    public Boolean isDormant()
    {
        return isDormant(connectionInfo);
    }
    /**
     * Unlike isScanning and isAssociating, this does not first check that wifi is enabled. Errors
     * are logged and read as not dormant.
     */
    public Boolean isDormant(WifiInfo info)
    {
        try
        {
            //Get connection info from manager (we don't use the cached result because it can change outside our control)
            if (info == null)
            {
                info = queryConnectionInfo();
            }

            //Did we get the connection info?
            if (info != null)
            {
                //We can only check if we have a supplicant state
                if (info.getSupplicantState() != null)
                {
                    //Determine which state we are in
                    if (info.getSupplicantState() == SupplicantState.DORMANT)
                    {
                        //Return dormant state
                        return true;
                    }
                }
            }
        }
        catch (Throwable ex)
        {
            Log.error(ex, false);
        }

        return false;
    }

    //Determine if wifi is scanning
    public Boolean isScanning()
    {
        return isScanning(connectionInfo);
    }
    public Boolean isScanning(WifiInfo info)
    {
        try
        {
            //Check that wifi is enabled
            if (isWifiEnabled())
            {
                //Get connection info from manager (we don't use the cached result because it can change outside our control)
                if (info == null)
                {
                    info = queryConnectionInfo();
                }

                //Did we get the connection info?
                if (info != null)
                {
                    //We can only check if we have a supplicant state
                    if (info.getSupplicantState() != null)
                    {
                        //Determine which state we are in
                        if (info.getSupplicantState() == SupplicantState.SCANNING)
                        {
                            //Return scanning state
                            return true;
                        }
                    }
                }
            }
        }
        catch (Throwable ex)
        {
            Log.error(ex, false);
        }

        return false;
    }

    //Determine if wifi is authenticating or negotiating
    public Boolean isAssociating()
    {
        return isAssociating(connectionInfo);
    }
    /**
     * Each state comparison has its own try, so a constant missing on an older platform raises
     * NoSuchFieldError only for that comparison and the others still run. A non-empty BSSID is
     * required. Any of ASSOCIATING, FOUR_WAY_HANDSHAKE, GROUP_HANDSHAKE or AUTHENTICATING counts.
     */
    public Boolean isAssociating(WifiInfo info)
    {
        Boolean rtn = false;

        try
        {
            //Check that wifi is enabled
            if (isWifiEnabled())
            {
                //Get connection info from manager (we don't use the cached result because it can change outside our control)
                if (info == null)
                {
                    info = queryConnectionInfo();
                }

                //Did we get the connection info?
                if (info != null)
                {
                    //Get the bssid
                    String bssid = info.getBSSID();

                    //We can only check if we have a supplicant state
                    SupplicantState supplicantState = info.getSupplicantState();

                    if (bssid != null && supplicantState != null)
                    {
                        //We must have a bssid
                        if (bssid.length() > 0)
                        {
                            //Determine which state we are in
                            try
                            {
                                if (supplicantState == SupplicantState.ASSOCIATING)
                                {
                                    //Return associating state
                                    rtn = true;
                                }
                            }
                            catch (NoSuchFieldError ex)
                            {
                                //Ignore states missing on this platform
                            }

                            try
                            {
                                if (supplicantState == SupplicantState.FOUR_WAY_HANDSHAKE)
                                {
                                    //Return authenticating state
                                    rtn = true;
                                }
                            }
                            catch (NoSuchFieldError ex)
                            {
                                //Ignore states missing on this platform
                            }

                            try
                            {
                                if (supplicantState == SupplicantState.GROUP_HANDSHAKE)
                                {
                                    //Return authenticating state
                                    rtn = true;
                                }
                            }
                            catch (NoSuchFieldError ex)
                            {
                                //Ignore states missing on this platform
                            }

                            try
                            {
                                if (supplicantState == SupplicantState.AUTHENTICATING)
                                {
                                    //Return authenticating state
                                    rtn = true;
                                }
                            }
                            catch (NoSuchFieldError ex)
                            {
                                //Ignore states missing on this platform
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable ex)
        {
            Log.error(ex, false);
        }

        return rtn;
    }

    //Determine if wifi is associated, and not just attempting to connect
    public Boolean isAssociated()
    {
        return isAssociated(connectionInfo);
    }
    /**
     * updateDetailedState runs first because it reads lastConnected, the result of the previous
     * call, before this call overwrites it.
     */
    public Boolean isAssociated(WifiInfo info)
    {
        Boolean rtn = false;

        updateDetailedState();

        try
        {
            //Check that wifi is enabled
            if (isWifiEnabled())
            {
                //Get connection info from manager (we don't use the cached result because it can change outside our control)
                if (info == null)
                {
                    info = queryConnectionInfo();
                }

                //Did we get the connection info?
                if (info != null)
                {
                    //Get the bssid
                    String bssid = info.getBSSID();

                    //We can only check if we have a supplicant state
                    SupplicantState supplicantState = info.getSupplicantState();

                    if (bssid != null && supplicantState != null)
                    {
                        //We must have a bssid
                        if (bssid.length() > 0)
                        {
                            //Determine which state we are in
                            if (supplicantState == SupplicantState.ASSOCIATED || supplicantState == SupplicantState.COMPLETED)
                            {
                                //Return in use state
                                rtn = true;
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable ex)
        {
            Log.error(ex, false);
            // On an unexpected error the previous answer is repeated rather than reporting a
            // disconnect.
            rtn = lastConnected;
        }

        lastConnected = rtn;

        return lastConnected;
    }

    //Determine if wifi is associating or associated but not necessarily connected (no IP address) yet
    public Boolean isConnected()
    {
        return isConnected(connectionInfo);
    }
    /**
     * Returns true while a connection is in progress, meaning associating, or associated without a
     * network connection. Returns false both when idle and once the network layer reports
     * connected.
     */
    public Boolean isConnected(WifiInfo info)
    {
        //Get connection info from manager (we don't use the cached result because it can change outside our control)
        if (info == null)
        {
            info = queryConnectionInfo();
        }

        //Connected is based on associating or associated, but not network connected
        if (isAssociating(info))
        {
            //Associating means we are connected, except when we're obtaining ip address we'll be authenticating and provide updates
            return true;
        }
        else if (isAssociated(info))
        {
            // On API 23 and above, isNetworkConnected applies the same supplicant test as
            // isAssociated. For the same info, an associated result is then normally also
            // network-connected here.
            if (!isNetworkConnected(info))
            {
                //We are associated, but hopefully still obtaining ip address and will provide updates
                return true;
            }
            else
            {
                //The network layer doesn't show disconnected until it gets disconnected by the supplicant, and then uses the supplicant as its source
                return false;
            }
        }
        else
        {
            //Not associating or associated
            return false;
        }
    }

    //Determine if the network is connected
    public Boolean isNetworkConnected()
    {
        return isNetworkConnected(connectionInfo);
    }
    /**
     * Below API 23 the answer comes from the ConnectivityManager's wifi NetworkInfo instead of the
     * supplicant. Any error reads as not connected and is not logged.
     */
    public Boolean isNetworkConnected(WifiInfo info)
    {
        Boolean rtn = false;

        try
        {
            //The network layer doesn't show disconnected until it gets disconnected by the supplicant, and then uses the supplicant as its source
            if (Build.VERSION.SDK_INT >= 23)
            {
                //Check that wifi is enabled
                if (isWifiEnabled())
                {
                    //Get connection info from manager (we don't use the cached result because it can change outside our control)
                    if (info == null)
                    {
                        info = queryConnectionInfo();
                    }

                    //Did we get the connection info?
                    if (info != null)
                    {
                        //Get the bssid
                        String bssid = info.getBSSID();

                        //We can only check if we have a supplicant state
                        SupplicantState supplicantState = info.getSupplicantState();

                        if (bssid != null && supplicantState != null)
                        {
                            //We must have a bssid
                            if (bssid.length() > 0)
                            {
                                //Determine which state we are in
                                if (supplicantState == SupplicantState.ASSOCIATED || supplicantState == SupplicantState.COMPLETED)
                                {
                                    //Return in use state
                                    rtn = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                //Try to get the network info
                ConnectivityManager cm = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                //Was the network info returned?
                if (ni != null)
                {
                    //Is the network connected?
                    if (ni.isConnected())
                    {
                        rtn = true;
                    }
                }
            }
        }
        catch (Throwable ex)
        {
            //Ignore errors
        }

        return rtn;
    }

    private static String detailedState = NetworkInfo.DetailedState.IDLE.toString();
    /**
     * These fields are static, so the detailed state and the last association result are shared by
     * every WifiHelper instance. detailedState holds the enum name as a string.
     */
    private static Boolean lastConnected = false;

    //Clear the detailed state
    public void resetDetailedState()
    {
        detailedState = NetworkInfo.DetailedState.IDLE.toString();
    }

    //Save the detailed state while authenticating or obtaining an ip address
    public void updateDetailedState()
    {
        // Once the saved state reaches CONNECTED it stays there until resetDetailedState is
        // called. Otherwise it moves only to AUTHENTICATING, OBTAINING_IPADDR or CONNECTED, and
        // only when the previous isAssociated call returned true.
        try
        {
            if (!detailedState.equals(NetworkInfo.DetailedState.CONNECTED.toString()))
            {
                // The no-argument check uses the cached connectionInfo snapshot, or queries afresh
                // when none is cached.
                if (isNetworkConnected())
                {
                    if (!detailedState.equals(NetworkInfo.DetailedState.CONNECTED.toString()))
                    {
                        detailedState = NetworkInfo.DetailedState.CONNECTED.toString();
                    }
                }
                else if (lastConnected)
                {
                    //Get the wifi manager
                    if (wifiManager == null)
                    {
                        wifiManager = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
                    }

                    if (wifiManager != null)
                    {
                        //Get the connection info from the wifi manager and determine if we are authenticating or obtaining ip address
                        WifiInfo info = queryConnectionInfo();

                        //Did we get connection info?
                        if (info != null)
                        {
                            //We can only grab a detailed state from the supplicant state
                            if (info.getSupplicantState() != null)
                            {
                                // getDetailedStateOf maps the supplicant state onto the coarser
                                // NetworkInfo detailed state, which is the form the saved string
                                // is compared against.
                                String state = WifiInfo.getDetailedStateOf(info.getSupplicantState()).toString();

                                if (state.equals(NetworkInfo.DetailedState.AUTHENTICATING.toString()) ||
                                        state.equals(NetworkInfo.DetailedState.OBTAINING_IPADDR.toString()) ||
                                        state.equals(NetworkInfo.DetailedState.CONNECTED.toString()))
                                {
                                    //Did the detailed state change?
                                    if (!detailedState.equals(state))
                                    {
                                        //Set the detailed state
                                        detailedState = state;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.error(ex, false);
        }
    }

    //Determine if there is an IP address yet (when authenticating)
    public Boolean isAuthenticating()
    {
        // This reads only the saved state, which changes only when isAssociated runs
        // updateDetailedState.
        return detailedState.equals(NetworkInfo.DetailedState.AUTHENTICATING.toString());
    }

    public Boolean isObtainingIp()
    {
        return detailedState.equals(NetworkInfo.DetailedState.OBTAINING_IPADDR.toString());
    }

    //Determine if the device is allowed to sleep
    public Boolean allowsSleep()
    {
        //Default is to allow
        try
        {
            //Determine the sleep policy
            if (Build.VERSION.SDK_INT < 17)
            {
                // Below API 17 the setting is in Settings.System, and from 17 in Settings.Global.
                // A missing setting throws, and the default of sleep allowed is returned.
                int val = Settings.System.getInt(AppContext.getContext().getContentResolver(), Settings.System.WIFI_SLEEP_POLICY);

                if (val == Settings.System.WIFI_SLEEP_POLICY_NEVER)
                {
                    return false;
                }
                else if (val == Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED && appContext.getPowerMonitor().isPluggedIn())
                {
                    return false;
                }
            }
            else
            {
                int val = Settings.Global.getInt(AppContext.getContext().getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY);

                if (val == Settings.Global.WIFI_SLEEP_POLICY_NEVER)
                {
                    return false;
                }
                else if (val == Settings.Global.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED && appContext.getPowerMonitor().isPluggedIn())
                {
                    return false;
                }
            }
        }
        catch (Exception e)
        {
        }

        return true;
    }

    //Determine if the device is in airplane mode(wireless changes prevented)
    public Boolean isAirplaneModeOn()
    {
        //Assume that airplane is off as default
        try
        {
            //Get the airplane mode state
            if (Build.VERSION.SDK_INT < 17)
            {
                // Any non-zero value means airplane mode is on. A missing setting reads as off.
                if (Settings.System.getInt(AppContext.getContext().getContentResolver(), Settings.System.AIRPLANE_MODE_ON) != 0)
                {
                    return true;
                }
            }
            else
            {
                if (Settings.Global.getInt(AppContext.getContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON) != 0)
                {
                    return true;
                }
            }
        }
        catch (Exception e)
        {
        }

        return false;
    }

    /**
     * getWifiApState is looked up by reflection at runtime. A missing method, a failed invoke or a
     * null manager all land in the catch and report the hotspot as off.
     */
    public Boolean isHotspotOn()
    {
        Boolean rtn = false;

        try
        {
            //Get the wifi manager
            if (wifiManager == null)
            {
                wifiManager = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
            }

            //Get the getWifiApState method
            Method wmMethod = wifiManager.getClass().getMethod("getWifiApState");
            wmMethod.setAccessible(true);

            //We'll try to get the state
            final Integer STATE_ENABLED = 3;
            final Integer STATE_ENABLING = 2;
            // The state code is cut to its last decimal digit before it is compared. For example
            // 13 - (13 / 10) * 10 = 3 counts as enabled, 12 becomes 2 and counts as enabling, and
            // 11 becomes 1 and does not count.
            final Integer STATE_MODULO = 10;

            //Get the hotspot state
            int code = (Integer) wmMethod.invoke(wifiManager);

            //Filter for enabled and enabling
            code = code - ((code / STATE_MODULO) * STATE_MODULO);
            rtn = code == STATE_ENABLED || code == STATE_ENABLING;
        }
        catch (Exception e)
        {
        }

        return rtn;
    }

    /**
     * On API 23 and above the answer depends only on holding fine or coarse location permission.
     * Below 23, or if the permission check throws, a getScanResults call that does not throw
     * counts as able to scan, and its results are discarded.
     */
    public Boolean canScan()
    {
        Boolean rtn = true;

        //Can wifi become scanning?
        try
        {
            try
            {
                //Android 6+ needs a location permission to scan
                if (Build.VERSION.SDK_INT >= 23)
                {
                    if (AppContext.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    {
                        return true;
                    }
                    else if (AppContext.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
            }
            catch (Exception ex)
            {
                //Fall back to checking the scan results
            }

            //Get the wifi manager
            if (wifiManager == null)
            {
                wifiManager = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
            }

            //Set is active to true if we can get the scan results
            wifiManager.getScanResults();

            //The ability to get results means we are good to go and are now scanning
            rtn = true;
        }
        catch (Exception ex)
        {
            //We were not able to get the scan results
            rtn = false;
        }

        return rtn;
    }

    //Get the bssid from our connection info
    public String getBssid()
    {
        return getBssid(connectionInfo);
    }
    /**
     * Returns an empty string, never null, unless the supplied or freshly queried info is
     * associated.
     */
    public String getBssid(WifiInfo info)
    {
        try
        {
            //Did we provide connection info?
            if (info == null)
            {
                //We did not provide a provider -- get connection info from manager (we don't use the cached result because it can change outside our control)
                info = queryConnectionInfo();
            }

            //Did we get information?
            if (info != null)
            {
                //Are we in use?
                if (isAssociated(info))
                {
                    //Get the bssid
                    String b = info.getBSSID();

                    if (b != null)
                    {
                        //Return the bssid
                        return b;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.error(ex, false);
        }

        //No bssid
        return "";
    }

    //Get the ssid from our connection info
    public String getSsid()
    {
        return getSsid(connectionInfo);
    }
    public String getSsid(WifiInfo info)
    {
        try
        {
            //Did we provide connection info?
            if (info == null)
            {
                //We did not provide a provider -- get connection info from manager (we don't use the cached result because it can change outside our control)
                info = queryConnectionInfo();
            }

            //Did we get information?
            if (info != null)
            {
                //Are we in use?
                if (isAssociated(info))
                {
                    //Get the ssid
                    String s = info.getSSID();

                    if (s != null)
                    {
                        //Trim enclosing quotes
                        if (s.length() >=2 && s.substring(0, 1).equals("\"") && s.substring(s.length()-1, s.length()).equals("\""))
                        {
                            // Removes one character from each end, so a quoted Home becomes Home.
                            // The length check above stops a lone quote from being treated as a
                            // pair, and SSIDs without enclosing quotes pass through unchanged.
                            s = s.substring(1, s.length() - 1);
                        }

                        //Return the ssid
                        return s;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.error(ex, false);
        }

        //No ssid
        return "";
    }

    //Get the rssi from our connection info
    public Integer getRssi()
    {
        return getRssi(connectionInfo);
    }
    /**
     * Returns 0 when not associated or on error, so 0 means no reading rather than a signal level.
     */
    public Integer getRssi(WifiInfo info)
    {
        try
        {
            //Did we provide connection info?
            if (info == null)
            {
                //We did not provide a provider -- get connection info from manager (we don't use the cached result because it can change outside our control)
                info = queryConnectionInfo();
            }

            //Did we get information?
            if (info != null)
            {
                //Are we in use?
                if (isAssociated(info))
                {
                    //Return the rssi
                    return info.getRssi();
                }
            }
        }
        catch (Exception ex)
        {
            Log.error(ex, false);
        }

        //No rssi
        return 0;
    }

    //Get the LinkSpeed from our connection info
    public Integer getLinkSpeed()
    {
        return getLinkSpeed(connectionInfo);
    }
    /**
     * Link speed is likewise 0 when not associated or on error.
     */
    public Integer getLinkSpeed(WifiInfo info)
    {
        try
        {
            //Did we provide connection info?
            if (info == null)
            {
                //We did not provide a provider -- get connection info from manager (we don't use the cached result because it can change outside our control)
                info = queryConnectionInfo();
            }

            //Did we get information?
            if (info != null)
            {
                //Are we in use?
                if (isAssociated(info))
                {
                    //Return the LinkSpeed
                    return info.getLinkSpeed();
                }
            }
        }
        catch (Exception ex)
        {
            Log.error(ex, false);
        }

        //No LinkSpeed
        return 0;
    }

    //Get the IpAddressString from our connection info
    public String getIpAddressString()
    {
        return getIpAddressString(connectionInfo);
    }
    /**
     * The int from getIpAddress keeps the first octet in its lowest byte, so 0x0101A8C0 formats as
     * 192.168.1.1. The 0xFF masks also drop the sign bits that >> copies in when the value is
     * negative.
     */
    public String getIpAddressString(WifiInfo info)
    {
        try
        {
            //Did we provide connection info?
            if (info == null)
            {
                //We did not provide a provider -- get connection info from manager (we don't use the cached result because it can change outside our control)
                info = queryConnectionInfo();
            }

            //Did we get information?
            if (info != null)
            {
                //Are we in use?
                if (isAssociated(info))
                {
                    //Get the IpAddressString
                    int n = info.getIpAddress();

                    //Format the string
                    return (n & 0xFF)
                            + "." + (n >> 8 & 0xFF)
                            + "." + (n >> 16 & 0xFF)
                            + "." + (n >> 24 & 0xFF);
                }
            }
        }
        catch (Exception ex)
        {
            Log.error(ex, false);
        }

        //No IpAddressString
        return "";
    }

    //Get the ConnectedMacAddress from our connection info
    public String getConnectedMacAddress()
    {
        return getConnectedMacAddress(connectionInfo);
    }
    public String getConnectedMacAddress(WifiInfo info)
    {
        try
        {
            //Did we provide connection info?
            if (info == null)
            {
                //We did not provide a provider -- get connection info from manager (we don't use the cached result because it can change outside our control)
                info = queryConnectionInfo();
            }

            //Did we get information?
            if (info != null)
            {
                //Are we in use?
                if (isAssociated(info))
                {
                    //Return the ConnectedMacAddress
                    return info.getMacAddress();
                }
            }
        }
        catch (Exception ex)
        {
            Log.error(ex, false);
        }

        //No ConnectedMacAddress
        return "";
    }

    //Get the channel from our connection information and wifi list
    public Integer getChannel()
    {
        return getChannel(connectionInfo);
    }
    /**
     * The last-scan list is tried first because it needs no new fetch. The fallback
     * getScanEntries() may reuse the one-second cache, replaces the last-scan list and leaves out
     * trusted networks. A result of 0 means no match, and a matched channel can be a raw frequency
     * outside the known bands.
     */
    public Integer getChannel(WifiInfo info)
    {
        //Get the bssid
        String bssid = getBssid(info);

        //We must have connection info
        if (bssid.length() > 0)
        {
            //Get the scan results from the last scan
            ArrayList list = getLastScanEntries();

            //We must have scan results
            if (list != null)
            {
                //Iterate all of the items found in the last scan
                for(Object obj : list)
                {
                    //Get the object as known bssid
                    KnownBssid kbssid = (KnownBssid)obj;

                    //Is this bssid the one we are connected to?
                    if (kbssid.bssid.equalsIgnoreCase(bssid))
                    {
                        //Return the channel
                        return kbssid.channel;
                    }
                }
            }

            //We could not match the last scan result, so perform a full scan
            list = getScanEntries();

            //Iterate all of the items found in the scan
            for(Object obj : list)
            {
                //Get the object as known bssid
                KnownBssid kbssid = (KnownBssid)obj;

                //Is this bssid the one we are connected to?
                if (kbssid.bssid.equalsIgnoreCase(bssid))
                {
                    //Return the channel
                    return kbssid.channel;
                }
            }
        }

        return 0;
    }

    //Get the security from our connection information and wifi list
    public String getSecurity()
    {
        return getSecurity(connectionInfo);
    }
    public String getSecurity(WifiInfo info)
    {
        return getSecurity("", getSsid(info));
    }
    /**
     * An empty bssid matches any BSSID with the given SSID, and the first match in list order
     * wins. SSIDs compare case-insensitively. getSecurity(info) always passes an empty bssid.
     * Returns "" when ssid is empty or nothing matches.
     */
    public String getSecurity(String bssid, String ssid)
    {
        //We must have an ssid
        if (ssid.length() > 0)
        {
            //Get the scan results from the last scan
            ArrayList list = getLastScanEntries();

            //We must have scan results
            if (list != null)
            {
                //Iterate all of the items found in the last scan
                for(Object obj : list)
                {
                    //Get the object as known bssid
                    KnownBssid kbssid = (KnownBssid)obj;

                    //Is this the network we are looking for?
                    if ((bssid.length() == 0 || kbssid.bssid.equalsIgnoreCase(bssid)) && kbssid.ssid.equalsIgnoreCase(ssid))
                    {
                        //Return the security
                        return kbssid.security == null ? "" : kbssid.security;
                    }
                }
            }

            //We could not match the last scan result, so perform a full scan
            list = getScanEntries();

            //Iterate all of the items found in the scan
            for(Object obj : list)
            {
                //Get the object as known bssid
                KnownBssid kbssid = (KnownBssid)obj;

                //Is this the network we are looking for?
                if ((bssid.length() == 0 || kbssid.bssid.equalsIgnoreCase(bssid)) && kbssid.ssid.equalsIgnoreCase(ssid))
                {
                    //Return the security
                    return kbssid.security == null ? "" : kbssid.security;
                }
            }
        }

        return "";
    }

    public Boolean enableWifi()
    {
        return enableWifi(false);
    }
    /**
     * Passing true skips the airplane-mode and hotspot checks; otherwise wifi is only switched on
     * when both are off. If wifi is already enabled, this returns true straight away.
     */
    public Boolean enableWifi(Boolean force)
    {
        //Check to see if the wifi state is different than default
        if (!isWifiEnabled() && ((force || (!isAirplaneModeOn() && !isHotspotOn()))))
        {
            // The loop polls every 100 ms while less than toggleTimeoutMs (10000 ms) has passed
            // since this point, so the calling thread can block for about ten seconds. Interrupts
            // are swallowed and polling continues.
            Long started = Clock.now();

            //Get the wifi manager
            if (wifiManager == null)
            {
                wifiManager = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
            }

            try
            {
                //Set the wifi manager to enabled
                wifiManager.setWifiEnabled(true);
            }
            catch (Exception ex)
            {
                //Enabling failed, so report the current state
                return isWifiEnabled();
            }

            //Loop until successfully toggled or timed out
            while (!isWifiEnabled() && started > Clock.now() - toggleTimeoutMs)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException ex)
                {
                }
            }

            Log.info("Wifi enabled: " + Long.toString(Clock.now() - started) + " ms");
        }

        //Return success or failure when we exceeded our timeout limit
        return isWifiEnabled();
    }

    /**
     * Unlike in enableWifi, an exception from setWifiEnabled(false) is not caught here and reaches
     * the caller. The same 100 ms polling and 10 s limit apply.
     */
    public Boolean disableWifi()
    {
        //Check to see if the wifi state is different than default
        if (isWifiEnabled())
        {
            Long started = Clock.now();

            //Get the wifi manager
            if (wifiManager == null)
            {
                wifiManager = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
            }

            //Set the wifi manager to disabled
            wifiManager.setWifiEnabled(false);

            //Loop until successfully toggled or timed out
            while (isWifiEnabled() && started > Clock.now() - toggleTimeoutMs)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException ex)
                {
                }
            }

            Log.info("Wifi disabled: " + Long.toString(Clock.now() - started) + " ms");
        }

        //Return success or failure when we exceeded our timeout limit
        return !isWifiEnabled();
    }

    public void startScan()
    {
        Log.info("Wifi scan started");

        //Get the wifi manager
        if (wifiManager == null)
        {
            wifiManager = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
        }

        // The return value is ignored. Results are read later through getScanEntries, whose
        // one-second cache may still hold earlier results until it ages out or setCacheTimestamp
        // clears it.
        wifiManager.startScan();
    }

    public void disconnectWifi()
    {
        //Get the wifi manager
        if (wifiManager == null)
        {
            wifiManager = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
        }

        //Disconnect from the current network
        wifiManager.disconnect();
    }

    /**
     * Passing true to enableNetwork disables the other configured networks. reconnect is attempted
     * even when enabling failed, and the result is true only if both succeed.
     */
    public Boolean connectToSavedNetwork(SavedNetwork sn)
    {
        //Enable the saved network by its network id
        Boolean enabled = false;
        Boolean reconnected = false;

        if (wifiManager == null)
        {
            wifiManager = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
        }

        //Try to enable the network
        enabled = wifiManager.enableNetwork(sn.networkId, true);
        Log.info("Network enabled: " + (enabled ? "Yes" : "No"));

        //We'll always try to reconnect with the current network
        reconnected = wifiManager.reconnect();
        Log.info("Network reconnected: " + (reconnected ? "Yes" : "No"));

        //Return the result of our work
        return enabled && reconnected;
    }

    /**
     * Returns true at once when already associated with the same BSSID, compared
     * case-insensitively. Otherwise it removes a saved configuration for the BSSID and adds a
     * fresh one whose type comes from the scan capabilities.
     */
    public Boolean associateNetwork(String bssid, String ssid, String password)
    {
        if (isAssociated() && getBssid().equalsIgnoreCase(bssid))
        {
            Log.info("Network already connected to " + ssid + " when attempting to associate");
            return true;
        }

        //Get the wifi manager
        if (wifiManager == null)
        {
            wifiManager = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
        }

        //Find out if the network is hidden so we mark it (in case matching scan result is not available)
        Boolean isHidden = false;

        //Initialize found entries
        ArrayList found = getScanEntries();

        //Do we have scan entries?
        if (found != null)
        {
            //Check the entries for the bssid we are attempting to join
            for (Object obj : found)
            {
                //Get the object as known bssid
                KnownBssid kbssid = (KnownBssid)obj;

                //Does the entry match our bssid, and the ssid is not known...
                if (kbssid.bssid.equalsIgnoreCase(bssid) && kbssid.ssid.length() == 0)
                {
                    // Hidden means a scan entry for this BSSID has an empty SSID. getScanEntries()
                    // has already filtered out trusted entries, so only untrusted ones are
                    // examined.
                    Log.info("Network is hidden");

                    //yes, it looks like the selected network is hidden
                    isHidden = true;
                    break;
                }
            }
        }

        //Find the target's capabilities
        String caps = "DENIED";

        // caps stays "DENIED" only when reading scan results throws SecurityException, and becomes
        // "" when no result matches. With a non-empty bssid only the BSSID is compared; the SSID
        // is used only when bssid is empty.
        try
        {
            //Attempt to get the capabilities (so we can mark the network according to the capabilities)
            //Fails if we don't have permissions to access location
            List<ScanResult> result = wifiManager.getScanResults();

            //Without a matching scan result the capabilities are unknown
            caps = "";

            //Iterate the item to see if we have a matching bssid
            if (result != null)
            {
                //Iterate the scan results searching for a match on the bssid and ssid (bssid gets priority if provided)
                for (ScanResult sr : result)
                {
                    //Does the entry match our bssid, or our ssid when no bssid is given?
                    if (sr.BSSID.equalsIgnoreCase(bssid) || (bssid.length() == 0 && sr.SSID.equalsIgnoreCase(ssid)))
                    {
                        caps = sr.capabilities == null ? "" : sr.capabilities;

                        //Done with the scan results
                        break;
                    }
                }
            }
        }
        catch (SecurityException ex)
        {
            //Location permission is missing, so the capabilities stay denied
        }

        Log.info("Capabilities for " + ssid + ": " + caps);

        //Attempt to find the network to see if we need to reconfigure it
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();

        //The configured networks may be null
        if (list != null)
        {
            //Iterate the configurations to see if we have a matching bssid
            for (WifiConfiguration wc : list)
            {
                //Does the entry match our bssid?
                if (wc.BSSID != null && wc.BSSID.equalsIgnoreCase(bssid))
                {
                    //Yield execution before removing
                    AppContext.getContext().getMainLooper().getThread();
                    // Only the first configuration whose BSSID matches is removed. Configurations
                    // saved without a BSSID are left in place.
                    Thread.yield();

                    //Remove the existing configuration for this bssid
                    wifiManager.removeNetwork(wc.networkId);
                    break;
                }
            }

            //Assume our target will be marked as open
            String type = "Open";

            //Let's determine what type of network we are dealing with
            if (caps.contains("EAP"))
            {
                // EAP is tested first because an enterprise capability string such as
                // [WPA2-EAP-CCMP] also contains "[WPA". When caps is "DENIED" or "", none of the
                // tests match and the network is added as Open.
                type = "EAP";
            }
            else if (caps.contains("PSK") || caps.contains("[WPA"))
            {
                type = "WPA";
            }
            else if (caps.contains("WEP"))
            {
                type = "WEP";
            }

            //Add the network as configured
            return addAndConnect(bssid, ssid, isHidden, type, password);
        }

        // When the configured networks list is null, nothing is removed or added.
        return false;
    }

    public Boolean isBoundToCurrentNetwork()
    {
        // getSsid returns "" when not associated, so this is false then. The comparison is
        // case-sensitive.
        return boundNetwork.length() > 0 && boundNetwork.equals(getSsid());
    }
    /**
     * On API 21 and above this only registers a wifi network callback, once per instance, and
     * boundNetwork is not set here. Below 21 it records the current SSID, which is "" when not
     * associated and so still counts as unbound.
     */
    public void bindToWifi()
    {
        try
        {
            //Get the connectivity manager
            ConnectivityManager cm = (ConnectivityManager)AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            //Android 6+ uses network based binding
            if (Build.VERSION.SDK_INT >= 23)
            {
                Log.info("Attempt to bind to wifi (" + Build.VERSION.SDK_INT + ")");

                NetworkRequest.Builder builder = new NetworkRequest.Builder();

                // We want a network supporting Wi-Fi here.
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

                //Register a callback for wifi networks once
                if (networkCallback == null)
                {
                    networkCallback = new WifiNetworkCallback23(this, cm);
                    cm.registerNetworkCallback(builder.build(), networkCallback);
                }
            }
            else if (Build.VERSION.SDK_INT >= 21)
            {
                Log.info("Attempt to bind to wifi (" + Build.VERSION.SDK_INT + ")");

                NetworkRequest.Builder builder = new NetworkRequest.Builder();

                // We want a network supporting Wi-Fi here.
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

                //Register a callback for wifi networks once
                if (networkCallback == null)
                {
                    networkCallback = new WifiNetworkCallback21(this, cm);
                    cm.registerNetworkCallback(builder.build(), networkCallback);
                }
            }
            else
            {
                //Older versions use wifi by default, so just remember the network we are bound to
                boundNetwork = getSsid();
                Log.info("Bound to wifi by default (" + Build.VERSION.SDK_INT + ")");
            }
        }
        catch (Exception ex)
        {
            Log.error(ex);
        }
    }

    public void unbindFromWifi()
    {
        try
        {
            //Only unbind when we know that we are bound
            if (boundNetwork.length() > 0)
            {
                // Cleared before the platform calls so the helper reads as unbound even if one of
                // them throws.
                boundNetwork = "";

                //Get the connectivity manager
                ConnectivityManager cm = (ConnectivityManager)AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                //Drop the callback so that the next bindToWifi registers a new one
                if (networkCallback != null)
                {
                    cm.unregisterNetworkCallback(networkCallback);
                    networkCallback = null;
                    linkProperties = false;
                    validated = false;
                }

                //Android 6+ uses network based binding
                if (Build.VERSION.SDK_INT >= 23)
                {
                    // Passing null returns the process to the default network.
                    cm.bindProcessToNetwork(null);
                    Log.info("Unbound from wifi (" + Build.VERSION.SDK_INT + ")");
                }
                else if (Build.VERSION.SDK_INT >= 21)
                {
                    //Bind all network requests to the default network
                    ConnectivityManager.setProcessDefaultNetwork(null);
                    Log.info("Unbound from wifi (" + Build.VERSION.SDK_INT + ")");
                }
                else
                {
                    //Older versions use wifi by default, so there is nothing to unbind
                    Log.info("Unbound from wifi by default (" + Build.VERSION.SDK_INT + ")");
                }
            }
        }
        catch (Exception ex)
        {
            Log.error(ex);
        }
    }

    //Objects used to cache scan results
    private static Long cacheTimestamp = 0L;
    private static Long cacheFetchTime = 0L;
    /**
     * Results older than this many milliseconds are fetched again.
     */
    private static Long cacheMaxAgeMs = 1000L;
    private static List scanCache = null;
    /**
     * Guards the static cache fields, which are shared across instances.
     */
    private static final Object cacheLock = new Object();

    //Set the timestamp and clear the cache
    public static void setCacheTimestamp(Long t)
    {
        synchronized (cacheLock)
        {
            //Set the timestamp and clear the cache
            cacheTimestamp = t;
            // Clearing the cache forces the next getScanEntries call to fetch fresh results
            // whatever their age.
            scanCache = null;
        }
    }

    //Return the timestamp
    public static Long getCacheTimestamp()
    {
        // Read without taking cacheLock.
        return cacheTimestamp;
    }

    //Return the entries from the last scan
    public ArrayList getLastScanEntries()
    {
        // Returns the stored list itself, not a copy. A later getScanEntries call swaps in a new
        // list rather than changing this one.
        return scanEntries;
    }

    public ArrayList getScanEntries()
    {
        // A minimum of -1000 is far below any real signal level in dBm, so only the trust filter
        // removes entries.
        return getScanEntries(true, -1000);
    }

    public ArrayList getScanEntries(Boolean checkTrusted)
    {
        return getScanEntries(checkTrusted, -1000);
    }

    /**
     * A level equal to minLevel still counts as visible. Trust is only evaluated when checkTrusted
     * is true.
     */
    public ArrayList getScanEntries(Boolean checkTrusted, Integer minLevel)
    {
        //Initialize the return value
        ArrayList rtn = new ArrayList();
        ArrayList updated = new ArrayList();

        // Scan results are cached in static fields shared by all instances. Under cacheLock, a
        // cache older than cacheMaxAgeMs (1000 ms) is dropped and fetched again, so calls within
        // one second reuse the same list. The results list is sorted in place before it is stored.
        try
        {
            //Preserve the current cache
            List cache = null;

            //Synchronize our heavy network resources
            synchronized (cacheLock)
            {
                //Get the current timestamp
                Long now = Clock.now();

                //Cache is stale when it's older than our max age
                if (scanCache != null && cacheFetchTime < now - cacheMaxAgeMs)
                {
                    //Mark our cache as stale
                    scanCache = null;
                }

                //Reference the cache so we can work while it is synchronized
                cache = scanCache;

                //Check the cache
                if (cache == null)
                {
                    //Get the wifi manager, but only if we didn't provide it
                    if (wifiManager == null)
                    {
                        wifiManager = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
                    }

                    //Make sure the wifi manager is valid
                    if (wifiManager != null)
                    {
                        //Try to get the scan results
                        cache = wifiManager.getScanResults();

                        //Do we have scan results?
                        if (cache != null)
                        {
                            //Sort the scan results
                            Collections.sort(cache, new ScanResultComparator(this));
                        }
                    }

                    //Update the cache with its new value
                    scanCache = cache;
                    // The fetch time is recorded even when getScanResults gives null. A null cache
                    // is fetched again on the next call whatever its age.
                    cacheFetchTime = now;
                }
            }

            //Did we get scan results?
            if (cache != null)
            {
                //Get the bounds passed to the trust check
                Double min = appContext.getSignalLimits().getMinimum();
                // These bounds are only passed on to isTrusted. The level filter uses minLevel
                // instead.
                Double max = appContext.getSignalLimits().getMaximum();

                //Preserve a list of any checked ssids
                ArrayList checkedSsids = new ArrayList();

                //Preserve a list of trusted ssids
                ArrayList trustedSsids = new ArrayList();

                //Iterate the scan results
                for (ScanResult result : (List<ScanResult>)cache)
                {
                    //Get the ssid from the scan result
                    String ssid = result.SSID.toLowerCase();

                    //Has the item been checked?
                    Boolean checked = checkedSsids.contains(ssid);
                    // Trust is decided once per lowercased SSID. The first scan result for a name
                    // is evaluated, and every later result with that name, in any letter case,
                    // reuses the decision without calling isTrusted again. Hidden networks all
                    // share the empty SSID key, so one decision covers all of them.
                    Boolean trusted = trustedSsids.contains(ssid);

                    //Should we evaluate this ssid?
                    if (!(checked || trusted))
                    {
                        // This stays false when checkTrusted is false, so every entry is then
                        // untrusted and only the level filter applies.
                        trusted = false;

                        //Should we check for trust?
                        if (checkTrusted)
                        {
                            //Determine if the ssid is trusted according to the current settings
                            trusted = appContext.getTrustedNetworks().isTrusted(result.BSSID, result.SSID, min, max);
                        }

                        //Each network is marked as checked, but if it is trusted it is added to the trusted array instead
                        if (trusted)
                        {
                            //The item is trusted, so we'll filter the result and not display it
                            trustedSsids.add(ssid);
                        }
                        else
                        {
                            //Mark the item as checked so we can filter subsequent matching entries
                            checkedSsids.add(ssid);
                        }
                    }

                    //Is the level at least our minimum?
                    Boolean visible = result.level >= minLevel;

                    //Without capabilities we'll call it open
                    String security = "Open";

                    //Did we get capabilities?
                    if (result.capabilities != null)
                    {
                        // The order matches associateNetwork, with EAP first because
                        // [WPA2-EAP-CCMP] also contains "[WPA". For example [WPA2-PSK-CCMP][ESS]
                        // becomes WPA and [WEP][ESS] becomes WEP.
                        if (result.capabilities.contains("EAP"))
                        {
                            //EAP is only selected when specifically in the capabilities
                            security = "EAP";
                        }
                        else if (result.capabilities.contains("PSK") || result.capabilities.contains("[WPA"))
                        {
                            //WPA is selected when PSK or WPA is in the capabilities
                            security = "WPA";
                        }
                        else if (result.capabilities.contains("WEP"))
                        {
                            //WEP is only chosen after we check for PSK and EAP
                            security = "WEP";
                        }
                    }

                    //Get the channel
                    Integer channel = frequencyToChannel(result.frequency);
                    // For example, 5180 MHz gives channel 36 and width 50.
                    Integer channelWidth = frequencyToChannelWidth(result.frequency);

                    //Add the item to our list
                    KnownBssid kb = new KnownBssid(this);
                    kb.bssid = result.BSSID;
                    kb.ssid = result.SSID;
                    kb.level = result.level;
                    kb.security = security;
                    kb.capabilities = result.capabilities == null ? "" : result.capabilities;
                    kb.channel = channel;
                    kb.channelWidth = channelWidth;
                    kb.trusted = trusted;

                    //HotSpot 2.0
                    if (Build.VERSION.SDK_INT >= 23)
                    {
                        //Guard against failures accessing the passpoint fields
                        try
                        {
                            //Does the hotspot support passpoint?
                            if (result.isPasspointNetwork())
                            {
                                //Check the operator name
                                kb.passpoint = true;
                                // A null operator or venue name throws here and is absorbed by the
                                // catch below. In that case passpoint stays true and only the
                                // names assigned before the throw are kept.
                                kb.operatorName = result.operatorFriendlyName.toString();
                                kb.venueName = result.venueName.toString();

                                if (kb.operatorName.length() > 0 || kb.venueName.length() > 0)
                                {
                                    Log.info("HS20: " + kb.ssid + ", operator: " + kb.operatorName + ", venue: " + kb.venueName);
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            //Ignore failure to access result property
                        }
                    }

                    //Add all entries we find
                    updated.add(kb);

                    //Is the level high enough and the network not trusted?
                    if (visible && !trusted)
                    {
                        // The returned list leaves out trusted entries and those below minLevel.
                        // The full list, with trusted and weak entries, replaces scanEntries. If
                        // reading results throws SecurityException, an empty list is returned and
                        // scanEntries keeps its previous contents.
                        rtn.add(kb);
                    }
                }

                //Mark the updated list as the last we retrieved
                scanEntries = updated;
            }
        }
        catch (SecurityException ex)
        {
            //Ignore missing permissions
        }

        //Return the network list
        return rtn;
    }

    public Boolean isAnyVisible(ArrayList knownBssids, String ssid)
    {
        return isAnyVisible(knownBssids, ssid, 0);
    }

    /**
     * Bssids are tried in order, and the first scan entry matching both the bssid and the ssid
     * decides the result; an empty bssid or ssid matches anything. A level of 0 accepts any
     * signal; otherwise the entry must be strictly above it. Trusted networks are included because
     * trust is not checked.
     */
    public Boolean isAnyVisible(ArrayList knownBssids, String ssid, Integer level)
    {
        ArrayList networks = appContext.getWifiHelper().getScanEntries(false);

        for (Object o : knownBssids)
        {
            String b = (String)o;

            for (Object n : networks)
            {
                KnownBssid kb = (KnownBssid)n;

                //Do we match on both bssid and ssid?
                if ((b.length() == 0 || b.equalsIgnoreCase(kb.bssid)) && (ssid.length() == 0 || ssid.equalsIgnoreCase(kb.ssid)))
                {
                    //We found the target
                    return level == 0 || kb.level > level;
                }
            }
        }

        return false;
    }

    public Boolean isVisible(String bssid, String ssid)
    {
        return isVisible(bssid, ssid, 0);
    }

    /**
     * Matches as isAnyVisible does for a single bssid: the first match decides, empty strings act
     * as wildcards, and a level of 0 turns off the threshold.
     */
    public Boolean isVisible(String bssid, String ssid, Integer level)
    {
        ArrayList networks = appContext.getWifiHelper().getScanEntries(false);

        for (Object obj : networks)
        {
            KnownBssid kb = (KnownBssid)obj;

            //Do we match on both bssid and ssid?
            if ((bssid.length() == 0 || bssid.equalsIgnoreCase(kb.bssid)) && (ssid.length() == 0 || ssid.equalsIgnoreCase(kb.ssid)))
            {
                //We found the target
                return (level == 0 || kb.level > level);
            }
        }

        return false;
    }

    //Convert rssi or level to an integer representing the signal strength
    public Integer calculateSignalLevel(Integer rssi, Integer numLevels)
    {
        //Allow the wifi manager to calculate the signal level
        Integer lv = WifiManager.calculateSignalLevel(rssi, numLevels);

        //Negative signal should be changed to 0
        if (lv < 0)
        {
            //Change negative signals to 0
            lv = 0;
        }
        else if (lv >= numLevels)
        {
            //Keep the level below the number of levels
            lv = numLevels - 1;
        }

        //Return the truncated level
        return lv;
    }

    public SavedNetwork findSavedNetwork(String bssid, String ssid)
    {
        return findSavedNetwork(bssid, ssid, getSavedNetworks());
    }

    /**
     * An empty bssid on either side matches any saved BSSID, while the SSID must match
     * case-insensitively. Returns the first match, or null.
     */
    public SavedNetwork findSavedNetwork(String bssid, String ssid, ArrayList savedNetworks)
    {
        //Iterate the saved networks
        for (Object obj : savedNetworks)
        {
            SavedNetwork sn = (SavedNetwork)obj;

            //Does it match what we are looking for?
            if ((bssid.length() == 0 || sn.bssid.length() == 0 || bssid.equalsIgnoreCase(sn.bssid)) && ssid.equalsIgnoreCase(sn.ssid))
            {
                return sn;
            }
        }

        return null;
    }

    /**
     * Empty when wifi is disabled. credentials is set to "*" when a pre-shared key is present or
     * any auth algorithm is allowed.
     */
    public ArrayList getSavedNetworks()
    {
        //Collect the saved networks
        ArrayList found = new ArrayList();

        //Get saved networks from the wifi manager only when wifi is enabled
        if (appContext.getWifiHelper().isWifiEnabled())
        {
            //Get the wifi manager
            if (wifiManager == null)
            {
                wifiManager = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
            }

            //Return the list
            List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();

            //Did we get any networks back?
            if (configs != null)
            {
                //Iterate each configuration
                for (WifiConfiguration wc : configs)
                {
                    //Create a saved network item
                    SavedNetwork sn = new SavedNetwork(this);
                    sn.bssid = wc.BSSID == null ? "" : wc.BSSID;
                    sn.ssid = wc.SSID == null ? "" : wc.SSID;

                    //The ssid often has quotes in saved configs
                    if (sn.ssid.length() >= 2 && sn.ssid.startsWith("\"") && sn.ssid.endsWith("\""))
                    {
                        // Drops the first and last character, so a quoted Home becomes Home.
                        sn.ssid = sn.ssid.substring(1, sn.ssid.length()-1);
                    }

                    //Check for psk
                    if (wc.preSharedKey != null && wc.preSharedKey.length() > 0)
                    {
                        //psk is present but unknown
                        sn.credentials = "*";
                    }

                    //Auth algorithms are set
                    if (wc.allowedAuthAlgorithms.isEmpty() == false)
                    {
                        //key is present but unknown
                        sn.credentials = "*";
                    }

                    //Determine if the network is enabled
                    sn.enabled = wc.status != WifiConfiguration.Status.DISABLED;

                    //Save the network id in case the ssid is ambiguous
                    sn.networkId = wc.networkId;

                    //Add the network
                    found.add(sn);
                }
            }
        }

        //Return the list of networks
        return found;
    }

    //Remove saved configurations matching the bssid or ssid
    public Boolean forgetNetwork(String bssid, String ssid)
    {
        //Only when wifi is enabled
        if (appContext.getWifiHelper().isWifiEnabled())
        {
            //The ssid is often quoted from saved networks
            if (ssid.length() > 0)
            {
                // Saved configurations store the SSID in quotes, so Home is compared as "Home".
                // The quoted form also appears in the not-found log.
                ssid = "\"" + ssid + "\"";
            }

            //Get the wifi manager
            if (wifiManager == null)
            {
                wifiManager = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
            }

            //Get the configured networks
            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();

            //The configured networks may be null
            if (list != null)
            {
                //Track whether any network was removed
                Boolean forgotten = false;

                //Iterate our networks from the wifimanager
                for (WifiConfiguration wc : list)
                {
                    //Does the entry match our bssid or ssid?
                    String wcBssid = wc.BSSID != null ? wc.BSSID : "";
                    String wcSsid = wc.SSID != null ? wc.SSID : "";
                    // A configuration matches on either its BSSID or its SSID. Unlike in
                    // associateNetwork, every match is removed, not just the first.
                    if (((bssid.length() > 0 && wcBssid.equalsIgnoreCase(bssid) || (ssid.length() > 0 && wcSsid.equalsIgnoreCase(ssid)))))
                    {
                        //Yield execution before removing
                        AppContext.getContext().getMainLooper().getThread();
                        Thread.yield();

                        //Read the key management flags for logging
                        Boolean allowsNone =  wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE);
                        Boolean allowsPsk =  wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK);
                        Boolean allowsEnterprise =  wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP);
                        Boolean allowsIeee8021x =  wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X);

                        //Remove the matching entry
                        wifiManager.removeNetwork(wc.networkId);
                        // The configuration is saved after each removal.
                        wifiManager.saveConfiguration();

                        //Log the removed network
                        Log.info("Unconfigured: " + wcSsid + (wcBssid.length() > 0 ? " (" + Log.mask(wcBssid) + ")" : "") + (allowsNone ? " NONE" : "") + (allowsPsk ? " WPA_PSK" : "") + (allowsEnterprise ? " WPA_EAP" : "") + (allowsIeee8021x ? " IEEE8021X" : ""));

                        //Note that a network was removed
                        forgotten = true;
                    }
                }

                //If we forgot one, return true
                if (forgotten)
                {
                    return true;
                }
            }
        }

        //Return false => Network is not in list
        Log.info("Not unconfigured: " + ssid + (bssid.length() > 0 ? " (" + Log.mask(bssid) + ")" : ""));
        return false;
    }

    /**
     * Shorthand for non-EAP networks: the EAP fields are empty and no app id is passed.
     */
    public Boolean addAndConnect(String bssid, String ssid, Boolean isHidden, String security, String password)
    {
        return addAndConnect(bssid, ssid, isHidden, security, password, "", "", "", "", "", null);
    }

    //Return true when the network is added, enabled and reconnected
    public Boolean addAndConnect(String bssid, String ssid, Boolean isHidden, String security, String password, String eapMethod, String phase2, String ca, String clientCert, String privateKey, long[] packedAppId)
    {
        //Initialize return values to failure
        Boolean enabled = false;
        // Both flags stay false when wifi is disabled or addNetwork returns -1, so true means add,
        // enable and reconnect all succeeded. The security string compares case-insensitively, and
        // anything other than EAP, WPA or WEP is configured as open.
        Boolean reconnected = false;

        //We can only add networks when wifi is enabled
        if (appContext.getWifiHelper().isWifiEnabled())
        {
            //Get the wifi manager
            if (wifiManager == null)
            {
                wifiManager = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
            }

            //Create the network configuration
            WifiConfiguration wc = new WifiConfiguration();

            //Configure the ssid and bssid
            wc.hiddenSSID = isHidden;

            //Only add the bssid if we have one
            if (bssid.length() > 0)
            {
                wc.BSSID = bssid;
            }

            //Only add the ssid if we have one
            if (ssid.length() > 0)
            {
                // Configurations expect the SSID in double quotes. An empty ssid leaves SSID
                // unset, and an empty bssid leaves BSSID unset.
                wc.SSID = "\"" + ssid + "\"";
            }

            //Mark the network as enabled
            wc.status = WifiConfiguration.Status.ENABLED;

            //Configure according to the security type
            if (security.equalsIgnoreCase("EAP"))
            {
                //Configure for EAP
                eapConfigurer.configure(wc, bssid, ssid, password, eapMethod, phase2, ca, clientCert, privateKey, packedAppId);
            }
            else if (security.equalsIgnoreCase("WPA"))
            {
                //Configure for WPA
                wpaConfigurer.configure(wc, bssid, ssid, password);
            }
            else if (security.equalsIgnoreCase("WEP"))
            {
                //Configure for WEP
                wepConfigurer.configure(wc, bssid, ssid, password);
            }
            else
            {
                //Configure as an open network
                openConfigurer.configure(wc, bssid, ssid, password);
            }

            //Add the network (returns -1 on failure)
            int networkId = wifiManager.addNetwork(wc);
            Log.info("Network added: " + Integer.toString(networkId));

            //Did we successfully add the network?
            if (networkId != -1)
            {
                //Try to enable the network
                enabled = wifiManager.enableNetwork(networkId, true);
                Log.info("Network enabled: " + (enabled ? "Yes" : "No"));
                pendingConfigTime = Clock.now();

                //We'll always try to reconnect with the current network
                reconnected = wifiManager.reconnect();
                // Reconnect is attempted even when enabling failed.
                Log.info("Network reconnected: " + (reconnected ? "Yes" : "No"));
            }
        }
        else
        {
            //Wifi is disabled
            Log.info("Network not added because wifi is disabled");
        }

        //Return the result of our work
        return enabled && reconnected;
    }

    //Return the eap configurer reference
    public EapConfigurer getEapConfigurer()
    {
        return eapConfigurer;
    }
}
