// Stand-in for the Baidu Location SDK's LocationClientOption: which provider LocationClient asks
// and how often.
package com.baidu.location;

public class LocationClientOption {
    boolean openGps;
    int scanSpan;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    /**
     * Baidu's LocationClient converts its fixes into the frame named here (gcj02, bd09 or bd09ll),
     * but this stub ignores the argument and returns coordinates exactly as LocationManager gives
     * them.
     */
    public void setCoorType(String coorType) {
        // one frame only: fixes go on as LocationManager gives them, the frame the stand-in map draws in
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
