/*
 * Carries the outcome of a server or local operation: a numeric code, an optional message, the raw
 * server text, and JSON objects for the response body and actions. Success is not passed in but
 * derived: ok is true exactly when errno equals ERR_CODE_NONE, and the no-argument constructor
 * builds an empty success. Equality and hashing look only at the code, the success flag and the
 * message.
 */
package com.garbetro.data;

import org.json.JSONObject;

/**
 * Class contains response code and additional information from server & client local
 */
public class GarbeTroResponse {
    /**
     * Zero is the only value that makes ok true. Any other code, including the network-state codes
     * below, leaves ok false.
     */
    public static final int ERR_CODE_NONE = 0;

    /**
     * In this class only ERR_CODE_NONE is tested; the other constants exist for callers to compare
     * against errno.
     */
    public static final int UNKNOWN_ERROR                       =  -1;
    public static final int ERR_CODE_NOT_FOUND                  =  3;
    public static final int ERR_CODE_ACCESS_DENIED              =  7;
    public static final int ERR_CODE_INVALID_REQUEST            =  8;
    public static final int ERR_CODE_INVALID_PARAM              =  9;
    public static final int ERR_CODE_OPERATION_NOT_PERMITTED    = 10;
    public static final int ERR_CODE_BLOCKED                    = 11;
    public static final int ERR_CODE_VIP_REQUIRED               = 12;
    public static final int ERR_CODE_DELETED                    = 15;
    public static final int ERR_CODE_TARGET_BLOCKED             = 16;
    public static final int ERR_CODE_TARGET_DELETED             = 17;
    public static final int ERR_CODE_PAYMENT_REQUIRED           = 18;
    public static final int ERR_CODE_ALREADY_EXISTS             = 19;
    public static final int ERR_CODE_PARTYMEET_REQUIRED         = 20;
    public static final int ERR_CODE_IMAGE_TOO_SMALL            = 21;
    public static final int ERR_CODE_RATELIMIT                  = 22;
    public static final int ERR_CODE_GEO_NOT_FOUND              = 23;
    public static final int ERR_CODE_INVALID_PAYMENT            = 24;
    public static final int ERR_CODE_PAYMENT_FOR_SPOTLIGHT_REQUIRED = 25;
    public static final int ERR_CODE_PROFILE_PHOTO_IS_ABSENT    = 26;
    public static final int ERR_CODE_INTERNAL_SERVER_ERROR      = 500;
    /**
     * Произошло подключение к серверу, т.е. мы в рабочей сети
     */
    public static final int WORKS_ON_SERVER                     = 1000;
    /**
     * Произошла ошибка подключения, соответственно мы не в рабочей сети
     */
    public static final int CONNECTION_GONE                     = 100;

    public final boolean ok;
    public final int errno;
    public final CharSequence strErr;
    public final String strServerResponse;
    /**
     * response content
     */
    public final JSONObject jsResponse;
    /**
     * Both JSON fields are non-null when built by the three-argument or no-argument constructor.
     * The five-argument constructor stores whatever it is given, null included.
     */
    public final JSONObject jsActions;

    public GarbeTroResponse(final int errno, final CharSequence strErr, final String strServerResponse) {
        this.errno = errno;
        this.strErr = strErr;
        // Computed from errno, so a response built here cannot report ok while carrying a nonzero
        // code.
        this.ok = errno == ERR_CODE_NONE;
        this.strServerResponse = strServerResponse;
        this.jsResponse = new JSONObject();
        this.jsActions = new JSONObject();
    }

    public GarbeTroResponse(final int errno, final CharSequence strErr, final String strServerResponse, final JSONObject jsResp, JSONObject jsActions) {
        this.errno = errno;
        this.strErr = strErr;
        this.ok = errno == ERR_CODE_NONE;
        this.strServerResponse = strServerResponse;
        this.jsResponse = jsResp;
        this.jsActions = jsActions;
    }

    /**
     * An empty success: errno 0, an empty message and server text, and empty JSON objects.
     */
    public GarbeTroResponse() {
        this.ok = true;
        this.errno = ERR_CODE_NONE;
        this.strErr = "";
        this.strServerResponse = "";
        this.jsResponse = new JSONObject();
        this.jsActions = new JSONObject();
    }

    @Override
    public int hashCode() {
        // Worked value for the no-argument constructor: 31*1+0=31, then 31*31+1231=2192, then
        // 31*2192+0=67952, since the empty message hashes to 0. The constants 1231 and 1237 are
        // the standard weights for true and false.
        final int prime = 31;
        int result = 1;
        result = prime * result + errno;
        result = prime * result + (ok ? 1231 : 1237);
        result = prime * result + ((strErr == null) ? 0 : strErr.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so an instance of a subclass never equals a base
        // instance.
        if (getClass() != obj.getClass()) {
            return false;
        }
        GarbeTroResponse other = (GarbeTroResponse) obj;
        if (errno != other.errno) {
            return false;
        }
        if (ok != other.ok) {
            return false;
        }
        // Two null messages count as equal; otherwise the message's own equals decides.
        if (strErr == null) {
            if (other.strErr != null) {
                return false;
            }
        } else if (!strErr.equals(other.strErr)) {
            return false;
        }
        return true;
    }
}
