/*
 * Groups the callback interfaces used to report results: cloud token checks, database building,
 * scans, cloud downloads and package changes. BroadcastListener extends it to use CloudResponse
 * and PackageChanged unqualified; it holds no state or behavior of its own.
 */
package com.renneza.deepdetective;

import com.renneza.deepdetective.spyware.Spyware;

public class Listener {

    public interface CloudToken {
        void onFinished(boolean proSubscriptionActive);
    }

    public interface DatabaseCreateor {
        void onProgressUpdate(String path);

        void onPostExecute(boolean errorsFound);
    }

    public interface ScanResult {
        void onPreExecute();

        void onProgressUpdate(String path, String arguments, Spyware spyware);

        void onUpdateGUI(String name_spyware);

        void onPostExecute(boolean errorsFound);
    }

    public interface CloudResponse {
        void onError();

        void onSuccess(String response, boolean loadedFromCache);
    }

    public interface PackageChanged {
        void detectedNewPackage(String package_name);

        void detectedNewSpyware(Spyware spyware);

        void packageRemoved(String package_name);
    }
}
