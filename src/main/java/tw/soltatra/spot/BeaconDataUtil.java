/*
 * Static helpers turn ranged beacons into the compact JSON the web page consumes.
 * sortBeaconByMajorAndMinor orders the beacons, beaconsToJSON encodes each one as an id string
 * plus proximity, and md5 gives a hex digest that is sent alongside the serialized list.
 * compareBeacons checks two such arrays for structural equality. No state is shared, and every
 * method works only on its arguments.
 */
package tw.soltatra.spot;

import com.radiusnetworks.ibeacon.IBeacon;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.skyscreamer.jsonassert.JSONCompareMode;
import org.skyscreamer.jsonassert.JSONCompareResult;
import org.skyscreamer.jsonassert.comparator.DefaultComparator;

public class BeaconDataUtil {

	/**
	 * Builds one object per beacon, in the iteration order of the collection, so callers pass an
	 * already sorted list when order matters; an empty collection yields an empty array.
	 */
	public static JSONArray beaconsToJSON(Collection<IBeacon> iBeacons) throws JSONException {
		
		JSONArray json = new JSONArray();
        for (IBeacon beacon : iBeacons) {
        	JSONObject beaconJson = new JSONObject();
        	
        	String beaconUUID;
        	// Matching is exact and case-sensitive, so only these lowercase forms map to the codes
        	// 0, 1 and 2, and every other UUID collapses to 9.
        	if (beacon.getProximityUuid().equals("e2c56db5-dffb-48d2-b060-d0f5a71096e0")) {
        		beaconUUID = "0";
        	} else if (beacon.getProximityUuid().equals("d3556e50-c856-11e3-8408-0221a885ef40")) {
        		beaconUUID = "1";
        	} else if (beacon.getProximityUuid().equals("4408d700-8cc3-42e6-94d5-ada446cf2d72")) {
        		beaconUUID = "2";
        	} else {
        		beaconUUID = "9";
        	}
        	
        	// For example, a beacon with the second UUID, major 5 and minor 3 gets the id "1-5-3".
        	String id = String.format("%s-%d-%d", beaconUUID, beacon.getMajor(), beacon.getMinor());
        	beaconJson.put("id", id);
        	beaconJson.put("px", beacon.getProximity());
        	json.put(beaconJson);
        }
        
        return json;
	}
	
	/**
	 * NON_EXTENSIBLE mode ignores array element order but fails on extra fields, so the same
	 * beacons listed in a different order still pass.
	 */
	public static boolean compareBeacons(JSONArray beacons1, JSONArray beacons2) throws JSONException {
		DefaultComparator comparator = new DefaultComparator(JSONCompareMode.NON_EXTENSIBLE);
		JSONCompareResult result = comparator.compareJSON(beacons1, beacons2);
		return result.passed();
	}
	
	/**
	 * The result is always 32 lowercase hex characters, from the 16 digest bytes; the string is
	 * encoded with the platform default charset before hashing.
	 */
	public static String md5(String s) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest
	                .getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (byte aMessageDigest : messageDigest)
	            hexString.append(String.format("%02x", 0xFF & aMessageDigest));
	        return hexString.toString();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return "";
	}	
	
	public static IBeacon[] sortBeaconByMajorAndMinor(Collection<IBeacon> iBeacons, boolean descend) {
		
		// Sorting works on a new array, so the order of the caller's collection is left unchanged.
		IBeacon[] beaconArray = iBeacons.toArray(new IBeacon[]{});
		Arrays.sort(beaconArray, new BeaconComparator(descend));
		return beaconArray;
	}
	
	
	private static class BeaconComparator implements Comparator<IBeacon> {
		/**
		 * The factor is 1 for ascending order and -1 for descending; multiplying by it flips the
		 * sign of every comparison result.
		 */
		private int factor;
		
		public BeaconComparator(boolean descend) {
			this.factor = 1;
			if (descend) {
				factor = -1;
			}
		}
		
		public int compare(IBeacon b1, IBeacon b2) {
			// Integer.compareTo is used instead of subtraction, so the result sign is correct for
			// any int values. When sorted descending, major 2 comes before major 1.
			int majorResult = Integer.valueOf(b1.getMajor()).compareTo(Integer.valueOf(b2.getMajor()));
			if (majorResult != 0) {
				return factor * majorResult;
			}
			else {
				// Minor breaks ties only between beacons with equal major, so majors 1 and 1 with
				// minors 4 and 7 sort as 7 and then 4 when descending.
				int minorResult = Integer.valueOf(b1.getMinor()).compareTo(Integer.valueOf(b2.getMinor()));
				return factor * minorResult;
			}
		}
	}
}
