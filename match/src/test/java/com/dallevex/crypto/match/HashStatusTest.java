/*
 * Checks that the status string of HashStatus depends on every updateStatus call, not only the
 * latest.
 */
package com.dallevex.crypto.match;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

public class HashStatusTest {

    @Test
    public void statusCoversEveryUpdateNotOnlyTheLast() {
        HashStatus a = new HashStatus();
        a.updateStatus(new byte[] { 1 });
        a.updateStatus(new byte[] { 3 });
        // Both histories end with byte 3 and differ only in the first update, so equal strings
        // would show earlier input was lost.
        HashStatus b = new HashStatus();
        b.updateStatus(new byte[] { 2 });
        b.updateStatus(new byte[] { 3 });
        assertNotEquals(a.getStatusAsString(), b.getStatusAsString());
    }
}
