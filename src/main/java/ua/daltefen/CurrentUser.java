/*
 * Serializable holder pairing a device id with its remaining demo seconds; the no-argument
 * constructor leaves the id null and the seconds at zero.
 */
package ua.daltefen;

import java.io.Serializable;

public class CurrentUser implements Serializable {
    private String deviceId;
    private long secondsLeftForDemo;

    public CurrentUser() {}

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public long getSecondsLeftForDemo() {
        return secondsLeftForDemo;
    }

    public void setSecondsLeftForDemo(long secondsLeftForDemo) {
        this.secondsLeftForDemo = secondsLeftForDemo;
    }
}
