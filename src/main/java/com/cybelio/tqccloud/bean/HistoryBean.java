/*
 * Plain holder for one month's score; both values are kept as strings exactly as set, with no
 * parsing or checks, and start as null.
 */
package com.cybelio.tqccloud.bean;

/**
 * Score earned in one month.
 */
public class HistoryBean {

    private String month;
    private String score;

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }
}
