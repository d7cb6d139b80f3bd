// Stand-in for the Chartboost SDK's error types (the SDK is not served); see README.
package com.chartboost.sdk.Model;

public final class CBError
{
    public enum CBImpressionError
    {
        INTERNAL,
        NO_AD_FOUND,
        NETWORK_FAILURE,
    }

    public enum CBClickError
    {
        URI_INVALID,
        URI_UNRECOGNIZED,
    }
}
