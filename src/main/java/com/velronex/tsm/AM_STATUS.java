/*
 * Maps numeric status codes to names. The constants define codes 0 through 19 plus 99, and
 * StatusString turns any int into a readable label for logs. Codes are plain ints rather than an
 * enum, so any integer can reach StatusString, and values with no constant still get a label
 * instead of causing a failure.
 */
package com.velronex.tsm;

public class AM_STATUS {
    
    public static final int eAM_STATUS_OK                        = 0;
    public static final int eAM_STATUS_UNKNOWN_COMMAND           = 1;
    public static final int eAM_STATUS_NO_STORED_CREDENTIAL      = 2;
    public static final int eAM_STATUS_CREDENTIAL_LOCKED         = 3;
    public static final int eAM_STATUS_INVALID_PARAMETER         = 4;
    public static final int eAM_STATUS_CREDENTIAL_TOO_LARGE      = 5;
    public static final int eAM_STATUS_ACCESS_ERROR              = 6;
    public static final int eAM_STATUS_DATABASE_FULL             = 7;
    public static final int eAM_STATUS_FOREIGN_DATABASE          = 8;
    public static final int eAM_STATUS_USER_CANCELED             = 9;
    public static final int eAM_STATUS_INVALID_APP_CONTEXT       = 10;
    public static final int eAM_STATUS_APPLICATION_IO_ERROR      = 11;
    public static final int eAM_STATUS_TIMEOUT                   = 12;
    public static final int eAM_STATUS_USURP_FAILURE             = 13;
    public static final int eAM_STATUS_LIBRARY_NOT_AVAILABLE     = 14;
    public static final int eAM_STATUS_CAPTURE_FAILED            = 15;
    public static final int eAM_STATUS_UI_TIMEOUT                = 16;
    public static final int eAM_STATUS_CLIENT_CANCELED           = 17;
    public static final int eAM_STATUS_CLIENT_NOT_PERMITTED      = 18;
    public static final int eAM_STATUS_FINGERS_NOT_PROVISIONED   = 19;    
    /**
     * Code 99 is not contiguous with 0..19, so code that indexes status names by number must
     * handle it separately.
     */
    public static final int eAM_STATUS_UNKNOWN_ERROR             = 99;
    
    /**
     * Returns each defined code's own constant name, so logs show the same spelling as the source;
     * adding a constant needs a matching case here, or the new code falls to the default label.
     */
    public static String StatusString(final int status) {
        switch (status) {
            case eAM_STATUS_OK:                       return "eAM_STATUS_OK";
            case eAM_STATUS_UNKNOWN_COMMAND:          return "eAM_STATUS_UNKNOWN_COMMAND";
            case eAM_STATUS_NO_STORED_CREDENTIAL:     return "eAM_STATUS_NO_STORED_CREDENTIAL";
            case eAM_STATUS_CREDENTIAL_LOCKED:        return "eAM_STATUS_CREDENTIAL_LOCKED";
            case eAM_STATUS_INVALID_PARAMETER:        return "eAM_STATUS_INVALID_PARAMETER";
            case eAM_STATUS_CREDENTIAL_TOO_LARGE:     return "eAM_STATUS_CREDENTIAL_TOO_LARGE";
            case eAM_STATUS_ACCESS_ERROR:             return "eAM_STATUS_ACCESS_ERROR";
            case eAM_STATUS_DATABASE_FULL:            return "eAM_STATUS_DATABASE_FULL";
            case eAM_STATUS_FOREIGN_DATABASE:         return "eAM_STATUS_FOREIGN_DATABASE";
            case eAM_STATUS_USER_CANCELED:            return "eAM_STATUS_USER_CANCELED";
            case eAM_STATUS_INVALID_APP_CONTEXT:      return "eAM_STATUS_INVALID_APP_CONTEXT";
            case eAM_STATUS_APPLICATION_IO_ERROR:     return "eAM_STATUS_APPLICATION_IO_ERROR";
            case eAM_STATUS_TIMEOUT:                  return "eAM_STATUS_TIMEOUT";
            case eAM_STATUS_USURP_FAILURE:            return "eAM_STATUS_USURP_FAILURE";
            case eAM_STATUS_LIBRARY_NOT_AVAILABLE:    return "eAM_STATUS_LIBRARY_NOT_AVAILABLE";
            case eAM_STATUS_CAPTURE_FAILED:           return "eAM_STATUS_CAPTURE_FAILED";
            case eAM_STATUS_UI_TIMEOUT:               return "eAM_STATUS_UI_TIMEOUT";
            case eAM_STATUS_CLIENT_CANCELED:          return "eAM_STATUS_CLIENT_CANCELED";
            case eAM_STATUS_CLIENT_NOT_PERMITTED:     return "eAM_STATUS_CLIENT_NOT_PERMITTED";
            case eAM_STATUS_FINGERS_NOT_PROVISIONED:  return "eAM_STATUS_FINGERS_NOT_PROVISIONED";
            case eAM_STATUS_UNKNOWN_ERROR:            return "eAM_STATUS_UNKNOWN_ERROR";        
            // Undefined codes yield a formatted label instead of an exception, e.g. 42 gives
            // "Unknown status code: 42" and -1 gives "Unknown status code: -1".
            default:                                  return String.format("Unknown status code: %d", status);
        }    
    }
}
