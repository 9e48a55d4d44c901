// Stand-in for the uni-app runtime's module base (the host, which can't be had here): the host
// sets mUniSDKInstance when it creates a module.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {

    public UniSDKInstance mUniSDKInstance;
}
