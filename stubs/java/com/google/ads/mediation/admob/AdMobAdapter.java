// Stand-in for AdMob's mediation adapter class (an ad service, not rebuilt here): it only names
// the network whose extras a request carries.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
