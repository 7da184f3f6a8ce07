package com.lanbetro.selrofen;

/**
 * Kind of alias a user was searched by; getValue() is the target type sent to the server.
 */
public enum SelrofenAliasType {
    SELROFEN_INVALID_ALIAS(-1),
    SELROFEN_USERNAME_ALIAS(0),
    SELROFEN_PHONE_ALIAS(1),
    SELROFEN_EMAIL_ALIAS(2);

    private final int value;

    SelrofenAliasType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
