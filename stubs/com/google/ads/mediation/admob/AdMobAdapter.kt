// Stand-in for the AdMob mediation adapter: only its class is named, as the key of network extras.
package com.google.ads.mediation.admob

class AdMobAdapter
