/*
 * Contract for fragments that can reload themselves and report whether they have been stopped.
 * ReloadingAgainTask supplies a delayed reload: it waits in the background and then, back on the
 * UI thread, calls reload() only if the fragment is still running.
 */
package com.selsania.util;

import android.os.AsyncTask;

public interface ReloadableFragment {
    void reload();
    void onPostReload();
    boolean IsStopped();

    class ReloadingAgainTask extends AsyncTask<Void, Void, Void> {
        ReloadableFragment fragment;

        public ReloadingAgainTask(ReloadableFragment fragment){
            this.fragment = fragment;
        }

        protected Void doInBackground(Void... params) {
            long startTime = System.currentTimeMillis();
            long currentTime;

            // Wait up to ten seconds, or until the fragment is stopped
            do {
                try {
                    // An interrupt is only printed. The loop carries on polling, so the wait is
                    // not cut short.
                    Thread.sleep(1 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                currentTime = System.currentTimeMillis();
            } while (!fragment.IsStopped() && (currentTime - startTime) < (10 * 1000));

            return null;
        }

        protected void onPostExecute(Void result) {
            // The fragment is checked again here because it may have stopped during the final
            // sleep.
            if(!fragment.IsStopped()){
                fragment.reload();
            }

            super.onPostExecute(result);
        }

    }
}
