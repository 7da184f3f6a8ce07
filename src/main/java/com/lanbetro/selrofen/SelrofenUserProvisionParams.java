/*
 * Carries the inputs of one user provisioning step as an immutable value: callers set only the
 * fields that step needs on a Builder, then build() copies them into final fields read through the
 * getters.
 */
package com.lanbetro.selrofen;

/**
 * Input of one user provisioning step (invite code, email and phone confirmation); built with
 * Builder.
 */
public class SelrofenUserProvisionParams {
    private final int step;
    private final String inviteCode;
    private final String transactionID;
    private final String email;
    private final String cell;
    private final String cellAuth;

    /**
     * Private, so instances come only from Builder.build(); the builder's values are copied here,
     * so setters called on the builder afterwards leave an already built object unchanged.
     */
    private SelrofenUserProvisionParams(Builder builder) {
        this.step = builder.step;
        this.inviteCode = builder.inviteCode;
        this.transactionID = builder.transactionID;
        this.email = builder.email;
        this.cell = builder.cell;
        this.cellAuth = builder.cellAuth;
    }

    public int getStep() {
        return step;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public String getEmail() {
        return email;
    }

    public String getCell() {
        return cell;
    }

    public String getCellAuth() {
        return cellAuth;
    }

    public static class Builder {
        /**
         * Unset fields keep Java defaults, step 0 and null strings, which the getters then return
         * as they are.
         */
        private int step;
        private String inviteCode;
        private String transactionID;
        private String email;
        private String cell;
        private String cellAuth;

        /**
         * Each setter returns this so calls chain, e.g. new
         * Builder().setStep(1).setEmail(email).build().
         */
        public Builder setStep(int step) {
            this.step = step;
            return this;
        }

        public Builder setInviteCode(String inviteCode) {
            this.inviteCode = inviteCode;
            return this;
        }

        public Builder setTransactionID(String transactionID) {
            this.transactionID = transactionID;
            return this;
        }

        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder setCell(String cell) {
            this.cell = cell;
            return this;
        }

        public Builder setCellAuth(String cellAuth) {
            this.cellAuth = cellAuth;
            return this;
        }

        public SelrofenUserProvisionParams build() {
            return new SelrofenUserProvisionParams(this);
        }
    }
}
