/*
 * Serializable bean for one device record with six string fields, each reachable both directly and
 * through a getter and setter. Neither path checks or converts values, so counts and status stay
 * as given text. Without a declared serialVersionUID, changing the field set breaks reading
 * earlier serialized instances.
 */
package com.cybelio.tqccloud.bean;

import java.io.Serializable;

public class TQCDevice implements Serializable {

    /**
     * deviceName 设备名称
     * pkId 设备编号
     * macAddress Mac地址
     * onlineStatus 状态
     * tqcNumber TQC数量
     * todayReqeustCount 请求数量
     */
    public String deviceName;
    /**
     * Fields are public, so callers may read or write them directly and bypass the setters; the
     * accessors add no behavior beyond plain assignment and return.
     */
    public String pkId;
    public String macAddress;
    public String onlineStatus;
    public String tqcNumber;
    public String todayReqeustCount;

    public String getDeviceName() {
        return deviceName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getOnlineStatus() {
        return onlineStatus;
    }

    public String getPkId() {
        return pkId;
    }

    public String getTodayReqeustCount() {
        return todayReqeustCount;
    }

    public String getTqcNumber() {
        return tqcNumber;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setOnlineStatus(String onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    public void setPkId(String pkId) {
        this.pkId = pkId;
    }

    public void setTodayReqeustCount(String todayReqeustCount) {
        this.todayReqeustCount = todayReqeustCount;
    }

    public void setTqcNumber(String tqcNumber) {
        this.tqcNumber = tqcNumber;
    }

    /**
     * todayReqeustCount is not printed; all five printed values are quoted, so a null field shows
     * as 'null'.
     */
    @Override
    public String toString() {
        return "TQCDevice{" +
                "deviceName='" + deviceName + '\'' +
                ", pkId='" + pkId + '\'' +
                ", macAddress='" + macAddress + '\'' +
                ", onlineStatus='" + onlineStatus + '\'' +
                ", tqcNumber='" + tqcNumber + '\'' +
                '}';
    }
}
