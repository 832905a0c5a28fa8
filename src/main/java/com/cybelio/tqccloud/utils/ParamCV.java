/*
 * Holds the key names used in request maps and in parsed replies, so callers share one spelling
 * for each field.
 */
package com.cybelio.tqccloud.utils;

/**
 * Interface fields are implicitly public static final, so each one is a compile-time constant.
 */
public interface ParamCV {
    String address = "address";
    String token = "token";

    String userPhone = "userPhone";
    String userPwd = "userPwd";
    String tqcNumber = "tqcNumber";
    String oldPwd = "oldPwd";
    String newPwd = "newPwd";
    /**
     * Some values differ from their names, such as msg_code and device_mac; the value, not the
     * name, is the key actually used.
     */
    String msgCode = "msg_code";
    String bodyData = "bodyData";

    String phoneNum = "phoneNum";
    String type = "type";
    String pwd = "pwd";

    String newDeviceName = "newDeviceName";

    String deviceId = "deviceId";
    String deviceMac = "device_mac";

    String clientVersion = "clientVersion";

    String open_status = "open_status";
    String fee = "fee";
    String feeRage = "feeRage";
    String channel = "channel";
    String os = "os";

    String packAddress = "packAddress";
    String bluetoothAddress = "bluetooth_address";
    String purseAddress = "purseAddress";

    String deviceSign = "deviceSign";
    String imageMap = "imageMap";

    String images_url = "images_url";
    String image_click_url = "image_click_url";

    String deviceCount = "deviceCount";
}
