/*
 * Holds in-app purchase constants: a request code, the donation product IDs, a payload check and
 * the billing public key. getPublicKey assembles the key from string pieces and then swaps the
 * letter case of the joined text.
 */
package com.welnebex.readingmode2.utils;

import com.welnebex.readingmode2.billingutil.Purchase;

public class IAPUtils {
    public static final int RC_REQUEST = 10001 ;

    public static final String[] SKU_DONATE_LIST = {"donation.5dollar", "donation1dollar", "donation2dollar", "donation5dollar", "donation10dollar"};

    public static boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }

    public static String getPublicKey() {
        String s1 = "miibiJanbGKQHKIg" + "9W0baqefaaocaq8amiibcGkcaqeaIww3YRCLbPqClMRsQBWjn";
        String s2 = "Ue9EYhZ4kcN7ZvGK+pm9ve+xJF4H9OH/rWFA5y8y5a3hkVmo+DwwHv2tx";
        String s3 = "AgnhUk6B2pCv5t6DxTwRdRJUS+4GdYszjWzI39u/1NaJdK4bPYjfjfW3o";
        String s4 = "xsmsa8jFCA0jiWbd0Pnuey4h" + "7tg1zp4TVb1Widaqab";

        // The pieces join in a fixed order (s1, second part, s2, middle part, s3, second-last
        // part, s4), and any reordering changes the key.
        String s = s1 + getPk2ndPart() + s2 + getPkMidPart() + s3 + get2ndLastPart() + s4;

        // The stored key has its letter case swapped; swap it back
        byte[] b = s.getBytes();
        // Works byte by byte on ASCII: 'a' (97) shifts by -32 to 'A' (65) and back; digits, '+'
        // and '/' pass through unchanged.
        for (int i = 0; i < b.length; i ++) {
            if (b[i] >= 'A' && b[i] <= 'Z') {
                b[i] += 'a' - 'A';
            } else if (b[i] >= 'a' && b[i] <= 'z') {
                b[i] += 'A' - 'a';
            }
        }
        return new String(b);
    }

    private static String getPkMidPart() {
        // getMidChar supplies the single character between the two halves.
        return "B9Iz0hzCSSQgKHv4/PNL7ON1dZ" + getMidChar() + "srgbRmUUCNMnMF1Hx9oWKo8zLLKjb4";
    }

    private static String get2ndLastPart() {
        return "P3VDR3My+QgSQe+/72+cpe3UfcAZpn/TT9OJbXGuBNT2z59EFXriL4KGJ";
    }

    private static String getMidChar() {
        return "i";
    }

    private static String getPk2ndPart() {
        return "/vBnSKox+Y86YBTNgtX74gsD56D2xEwLSvV+nUW5Udi9tivMJLYZFlKim";
    }

}
