package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * The member using the app: a registered user, a guest (type 2) or a third-party login.
 */
public class Member implements Serializable {
    public int id;
    public int type;
    public String account;
    public String loginToken;
    /** The bound phone number; empty for a QQ member that has none yet. */
    public String mobile;
    // the profile (personal centre): gender 1 male, 2 female, 0 unset; birthday in seconds, 0
    // unset; province the number of R.array.personal_provinces' entry (from 1), 0 unset
    public String nickname;
    public String logoUrl;
    public int gender;
    public long birthday;
    public int province;

    public Member() {
    }
}
