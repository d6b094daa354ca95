// Stand-in for the Google Mobile Ads SDK's initialization result.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
