// Stand-in for the AdMob SDK's ad request: there is no ad network, so nothing is requested.
package com.google.ads;

public class AdRequest {

	public enum ErrorCode { NO_FILL }

	public void setTesting(boolean testing) {
	}
}
