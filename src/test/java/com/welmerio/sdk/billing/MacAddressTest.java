/*
 * Checks that both private formatMacBytes helpers write six bytes as colon-separated, two-digit,
 * lower-case hex and give null for a null array.
 */
package com.welmerio.sdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welmerio.sdk.billing.common.net.NetworkUtil;
import com.welmerio.sdk.billing.utils.Product;

import java.lang.reflect.Method;

import org.junit.Test;

/** How an interface's hardware address is written, where the file and ifconfig gave none. */
public class MacAddressTest {
    /**
     * Holds leading-zero octets and a negative byte, (byte) 0xf0, which must print as f0 and not
     * as a sign-extended value.
     */
    private static final byte[] MAC = {0x00, 0x1a, 0x05, (byte) 0xf0, 0x00, 0x0b};

    private static String format(Class<?> owner, byte[] mac) throws Exception {
        // The helper is private, so it is found and made accessible by reflection on each owner
        // class.
        Method method = owner.getDeclaredMethod("formatMacBytes", byte[].class);
        method.setAccessible(true);
        return (String) method.invoke(null, (Object) mac);
    }

    @Test
    public void networkUtilWritesTwoDigitsAnOctetAndNoAddressAsNone() throws Exception {
        assertEquals("00:1a:05:f0:00:0b", format(NetworkUtil.class, MAC));
        assertNull(format(NetworkUtil.class, null));
    }

    @Test
    public void productWritesTwoDigitsAnOctetAndNoAddressAsNone() throws Exception {
        assertEquals("00:1a:05:f0:00:0b", format(Product.class, MAC));
        assertNull(format(Product.class, null));
    }
}
