package com.lanbetro.selrofen;

/**
 * On-premises provisioning input: the username and the registration token the admin issued.
 */
public class SelrofenUserProvisionOnPremParams {
    private final String username;
    private final String registrationToken;

    public SelrofenUserProvisionOnPremParams(String username, String registrationToken) {
        this.username = username;
        this.registrationToken = registrationToken;
    }

    public String getUsername() {
        return username;
    }

    public String getRegistrationToken() {
        return registrationToken;
    }
}
