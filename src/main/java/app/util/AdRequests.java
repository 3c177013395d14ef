/*
 * Builds AdMob ad requests from two shared static sets: each test device id and each keyword in
 * them is added to a fresh builder.
 */
package app.util;

import com.google.android.gms.ads.AdRequest;

import java.util.HashSet;

public class AdRequests {
	
	public static final HashSet<String> testDeviceIds = new HashSet<>();
	static {
		testDeviceIds.add("31D913BC7C24665541DA1CAD75F0C1F1");
	}
	
	/**
	 * Starts empty; anything added here applies to every later createRequest call.
	 */
	public static final HashSet<String> keywords = new HashSet<>();
	
	public static AdRequest createRequest() {
		AdRequest.Builder builder = new AdRequest.Builder();
		
		for (String testDeviceId : testDeviceIds)
			builder.addTestDevice(testDeviceId);
		
		for (String keyword : keywords)
			builder.addKeyword(keyword);
		
		return builder.build();
	}

}
