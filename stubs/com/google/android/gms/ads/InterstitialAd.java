// Stand-in for Google Mobile Ads, an ad service that is not rebuilt here: it loads and shows no ad.
package com.google.android.gms.ads;

public class InterstitialAd {

    public void loadAd(AdRequest adRequest) {
    }
}
