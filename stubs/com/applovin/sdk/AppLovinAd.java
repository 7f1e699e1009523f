// Stand-in for AppLovin's AppLovinAd: a received ad.
package com.applovin.sdk;

public class AppLovinAd {
}
