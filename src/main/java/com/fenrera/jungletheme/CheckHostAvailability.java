/*
 * Checks whether a host is reachable on a background thread and stores the result in
 * Util.isPingWorking. A static flag shared by all instances marks a check in progress. A task
 * started during another check returns false without probing and without touching
 * Util.isPingWorking.
 */
package com.fenrera.jungletheme;

import android.os.AsyncTask;
import android.util.Log;

import java.net.InetAddress;

    class CheckHostAvailability extends AsyncTask<String, Void, Boolean> {
        /**
         * Static, so it is shared across task instances; set in onPreExecute and cleared in
         * onPostExecute, both on the main thread.
         */
        private static boolean checkInProgress =  false;
        private boolean continueWithCheck =  true;

        @Override
        protected void onPreExecute(){
            if(checkInProgress){
                continueWithCheck = false;
            }
            checkInProgress = true;
        }

        @Override
        protected Boolean doInBackground(String ... hostName) {

            if(!continueWithCheck){
                return  false;
            }

            String uriStr = hostName[0];

            try{
                InetAddress inet = InetAddress.getByName(uriStr);
                // Waits at most 4000 ms; an unknown host or any other error counts as unreachable.
                Util.isPingWorking = inet.isReachable(4000);
            }catch (Exception e){
                Util.isPingWorking = false;
                Log.i("JungleTheme", "Exception in online status");
            }

            return Util.isPingWorking;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            checkInProgress = false;
        }
    }
