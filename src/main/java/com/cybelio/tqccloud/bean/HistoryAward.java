/*
 * Plain bean for a history grant record holding two strings, the TQC number and grant data, with
 * getters, setters and a toString that prints both unquoted.
 */
package com.cybelio.tqccloud.bean;

/*****
 * @des 历史颁发请求
 */

public class HistoryAward {

    private String tqcNumber;


    private String grantData;

    public String getGrantData() {
        return grantData;
    }

    public String getTqcNumber() {
        return tqcNumber;
    }

    public void setGrantData(String grantData) {
        this.grantData = grantData;
    }

    public void setTqcNumber(String tqcNumber) {
        this.tqcNumber = tqcNumber;
    }

    @Override
    public String toString() {
        return "HistoryAward{" +
                "tqcNumber=" + tqcNumber +
                ", grantData=" + grantData +
                '}';
    }
}
