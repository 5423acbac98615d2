/*
 * Warms caches in the background. It inflates the about dialog and several pages into the
 * activity's caches, then preloads a series of drawables. Layouts already in pageCache are left
 * alone, so nothing cached earlier is replaced. The first exception ends the preloading: an
 * InflateException ends it silently and any other error is logged.
 */
package com.telvelix.freedompopwifi;

import android.os.AsyncTask;
import android.view.InflateException;
import android.view.ViewGroup;

class CacheInitTask extends AsyncTask<Void,Integer,Void> {
    final StartupRunnable startup;

    CacheInitTask(StartupRunnable parent) {
        startup = parent;
    }

    @Override
    protected Void doInBackground(Void... params) {
        TaskTracker.start(this, "InitCache");
        try {
            // The about layout goes into the dialog cache; the later layouts go into page caches.
            startup.activity.cacheDialog(startup.activity.inflatePage(ViewGroup.LayoutParams.MATCH_PARENT, R.layout.about, startup.activity.pageContainer, ViewGroup.LayoutParams.WRAP_CONTENT));
            // frequent_list is inflated and passed to cachePage twice, and each call gets its own
            // inflated view.
            startup.activity.cachePage(startup.activity.inflatePage(ViewGroup.LayoutParams.MATCH_PARENT, R.layout.frequent_list, startup.activity.pageContainer, ViewGroup.LayoutParams.WRAP_CONTENT));
            startup.activity.cachePage(startup.activity.inflatePage(ViewGroup.LayoutParams.MATCH_PARENT, R.layout.frequent_list, startup.activity.pageContainer, ViewGroup.LayoutParams.WRAP_CONTENT));
            for (Integer i : new Integer[]{R.layout.contact_us, R.layout.faq, R.layout.home_logged_in}) {
                // Only missing entries are inflated, so a page that is already in pageCache keeps
                // its view. Each inflation uses the page container with MATCH_PARENT and
                // WRAP_CONTENT, like the calls above.
                if (startup.activity.pageCache.get(i) == null) {
                    startup.activity.pageCache.put(i, startup.activity.inflatePage(ViewGroup.LayoutParams.MATCH_PARENT, i, startup.activity.pageContainer, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
            // preload drawables used by later screens
            startup.activity.preloadDrawable(2130837727);
            startup.activity.preloadDrawable(2130837728);
            startup.activity.preloadDrawable(2130837729);
            startup.activity.preloadDrawable(2130837730);
            startup.activity.preloadDrawable(2130837731);
            startup.activity.preloadDrawable(2130837733);
            startup.activity.preloadDrawable(2130837734);
            startup.activity.preloadDrawable(2130837735);
            startup.activity.preloadDrawable(2130837736);
            startup.activity.preloadDrawable(2130837737);
            startup.activity.preloadDrawable(2130837738);
            startup.activity.preloadDrawable(2130837739);
            startup.activity.preloadDrawable(2130837740);
            startup.activity.preloadDrawable(2130837741);
            startup.activity.preloadDrawable(2130837742);
            startup.activity.preloadDrawable(2130837743);
            startup.activity.preloadDrawable(2130837744);
            startup.activity.preloadDrawable(2130837745);
            startup.activity.preloadDrawable(2130837746);
            startup.activity.preloadDrawable(2130837747);
            startup.activity.preloadDrawable(2130837748);
            startup.activity.preloadDrawable(2130837749);
            startup.activity.preloadDrawable(2130837750);
            startup.activity.preloadDrawable(2130837751);
            startup.activity.preloadDrawable(2130837707);
            // Drawables load in this order; if one call throws, the ids after it are not
            // preloaded.
            startup.activity.preloadDrawable(R.drawable.map_pin);
            startup.activity.preloadDrawable(2130837687);
        } catch (InflateException e) {
        } catch (Throwable e) {
            // InflateException is caught by the empty clause above and never reaches here; any
            // other error is logged before the tracker is closed.
            Log.error(e);
        }
        // Runs whether or not preloading failed.
        TaskTracker.finish(this);
        return null;
    }
}
