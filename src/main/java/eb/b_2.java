/*
 * Maps a boolean to a cb.d_2 constant: true gives ENCRYPTION, false gives DECRYPTION.
 */
package eb;

import cb.d_2;

abstract class b_2 {
    static d_2 a(boolean encrypt) {
        return encrypt ? d_2.ENCRYPTION : d_2.DECRYPTION;
    }
}
