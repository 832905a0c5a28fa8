/*
 * Serializable bean for a history extract record whose seven string fields are set and read only
 * through plain getters and setters, with no validation or conversion. Because it is Serializable
 * without a declared serialVersionUID, the ID is computed from the class shape. Adding, removing
 * or renaming fields therefore breaks reading back instances serialized earlier.
 */
package com.cybelio.tqccloud.bean;

import java.io.Serializable;

/*****
 * @des 历史提取请求
 */

public class HistoryExtract implements Serializable {

    /**
     * All fields are strings, so numbers such as fees are kept as text exactly as set.
     */
    private String tqcNumber;
    private String realTqcNumber;
    private String grantData;

    private String status;
    private String packAddress;
    private String feeRage;

    private String transferFee;

    public String getFeeRage() {
        return feeRage;
    }

    public String getGrantData() {
        return grantData;
    }

    public String getPackAddress() {
        return packAddress;
    }

    public String getRealTqcNumber() {
        return realTqcNumber;
    }

    public String getStatus() {
        return status;
    }

    public String getTqcNumber() {
        return tqcNumber;
    }

    public String getTransferFee() {
        return transferFee;
    }

    public void setFeeRage(String feeRage) {
        this.feeRage = feeRage;
    }

    public void setGrantData(String grantData) {
        this.grantData = grantData;
    }

    public void setPackAddress(String packAddress) {
        this.packAddress = packAddress;
    }

    public void setRealTqcNumber(String realTqcNumber) {
        this.realTqcNumber = realTqcNumber;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTqcNumber(String tqcNumber) {
        this.tqcNumber = tqcNumber;
    }

    public void setTransferFee(String transferFee) {
        this.transferFee = transferFee;
    }

    /**
     * Only four of the seven fields appear; realTqcNumber, feeRage and transferFee are left out,
     * and only status and packAddress are quoted.
     */
    @Override
    public String toString() {
        return "HistoryExtract{" +
                "tqcNumber=" + tqcNumber +
                ", grantData=" + grantData +
                ", status='" + status + '\'' +
                ", packAddress='" + packAddress + '\'' +
                '}';
    }
}
