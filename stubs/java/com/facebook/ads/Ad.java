// Stand-in for Facebook Audience Network's Ad (an ad service, not to be had here).
package com.facebook.ads;

public interface Ad {
}
