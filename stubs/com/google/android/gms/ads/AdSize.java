// Stand-in for the ad service's banner size, which no registry here serves: it shows and fetches no ads.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize();
}
