/*
 * Account record holding a phone and a password, whose equality and hash depend on the phone
 * alone, so sets and maps treat two entries with the same phone as one account.
 */
package com.cybelio.tqccloud.bean;

/**
 * A saved login account. Two users are equal when their phone numbers are.
 */
public class User {

    private String phone;
    private String password;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof User)) {
            return false;
        }
        String other = ((User) o).phone;
        // Null-safe: two users with null phones are equal, and the password never takes part.
        return phone == null ? other == null : phone.equals(other);
    }

    @Override
    public int hashCode() {
        // Matches equals, so a null phone hashes to 0 and equal users always share a hash.
        return phone == null ? 0 : phone.hashCode();
    }
}
