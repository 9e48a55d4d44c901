// Stand-in for the uni-app runtime's application class (the host, which can't be had here).
package io.dcloud.application;

import android.app.Application;

public class DCloudApplication extends Application {
}
