package adtype

import ads.base.AdWrapper

/** A loaded ad as handed to a load callback. */
class LoadedAd(val ad: AdWrapper)
