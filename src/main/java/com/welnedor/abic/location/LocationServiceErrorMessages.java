/*
 * Turns a Google Play services ConnectionResult error code into a message taken from the app's
 * string resources. The class only holds this one static method, and its private constructor
 * prevents instances.
 */
package com.welnedor.abic.location;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.ConnectionResult;
import com.welnedor.abic.R;

public class LocationServiceErrorMessages {
    private LocationServiceErrorMessages() {
    }

    /**
     * Returns an error message string appropriate to the specified error code
     * from the location service.
     *
     * @param context   Context for looking up error message resources.
     * @param errorCode Error code identifying the error from the location service
     */
    public static String getErrorString(Context context, int errorCode) {
        // Define a high-level error message string.
        int errorStringId;
        // Each listed code selects its own string; any other code, including non-error codes,
        // falls through to the unknown-error string.
        Resources res = context.getResources();
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
                errorStringId = R.string.connection_error_missing;
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                errorStringId = R.string.connection_error_outdated;
                break;
            case ConnectionResult.SERVICE_DISABLED:
                errorStringId = R.string.connection_error_disabled;
                break;
            case ConnectionResult.SIGN_IN_REQUIRED:
                errorStringId = R.string.connection_error_sign_in_required;
                break;
            case ConnectionResult.INVALID_ACCOUNT:
                errorStringId = R.string.connection_error_invalid_account;
                break;
            case ConnectionResult.RESOLUTION_REQUIRED:
                errorStringId = R.string.connection_error_needs_resolution;
                break;
            case ConnectionResult.NETWORK_ERROR:
                errorStringId = R.string.connection_error_network;
                break;
            case ConnectionResult.INTERNAL_ERROR:
                errorStringId = R.string.connection_error_internal;
                break;
            case ConnectionResult.SERVICE_INVALID:
                errorStringId = R.string.connection_error_invalid;
                break;
            case ConnectionResult.DEVELOPER_ERROR:
                errorStringId = R.string.connection_error_misconfigured;
                break;
            case ConnectionResult.LICENSE_CHECK_FAILED:
                errorStringId = R.string.connection_error_license_check_failed;
                break;
            // Because of this default, the result is always one of the strings listed here.
            default:
                errorStringId = R.string.connection_error_unknown;
                break;
        }

        // The string is looked up through the given context, so the text follows the device's
        // current locale.
        return res.getString(errorStringId);

    }

}
