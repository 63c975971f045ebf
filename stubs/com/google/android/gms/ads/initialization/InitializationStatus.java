// Stand-in for Google Mobile Ads' InitializationStatus: there is no ad network here, so it carries nothing.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
