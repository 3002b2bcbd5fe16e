/*
 * Lists the failure reasons the consent flow can report, each pairing a numeric code with a
 * readable message that its getters return.
 */
package com.melvadex.libsmileid.core.consent.util;

public enum BVNConsentError {

    CONFIG_ERROR_PARTNER_NAME_MISSING(777, "Missing partner name"),
    CONFIG_ERROR_PARTNER_LOGO_MISSING(778, "Missing partner logo"),
    CONFIG_ERROR_CANNOT_LAUNCH(779, "An error has occurred, cannot launch consent"),
    USER_INPUT_DECLINED(780, "User declined"),
    NETWORK_ERROR(781, "Network error"),
    AUTH_SMILE_ERROR(782, "Auth Smile failed"),
    INIT_CONSENT_ERROR(783, "Error initiating consent"),
    CONTACT_METHOD_ERROR(784, "BVN Contact Method Error"),
    CONTACT_METHODS_INVALID_ERROR(785, "Contact methods no longer valid"),
    CONFIRM_CONSENT_ERROR(786, "Error Confirming consent"),
    /**
     * Codes run from 777 to 786 and then this constant takes 789. Callers should match on the
     * constant or its exact code rather than assume a contiguous range.
     */
    USER_CANCELLED(789, "User cancelled");

    private int errorCode;
    private String errorMessage;

    BVNConsentError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
