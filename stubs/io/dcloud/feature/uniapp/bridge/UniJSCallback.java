// Stand-in for the uni-app runtime's callback (the host, which can't be had here): the host hands
// modules an implementation that passes each reply to a JavaScript function.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {

    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
