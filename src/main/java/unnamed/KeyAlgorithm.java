/*
 * Maps stored algorithm names to the two cipher choices, each of which carries a Guards spec.
 */
package unnamed;

public enum KeyAlgorithm {
    RSA_ECB_OAEPwithSHA_256andMGF1Padding(new Guards(9)),
    AES_GCM_NoPadding(new Guards(10));

    public final Guards spec;

    /**
     * Two names are aliased: the BIOMETRIC AES name resolves to AES_GCM_NoPadding, and
     * RSA_ECB_PKCS1Padding resolves to the OAEP constant. Any other name goes to valueOf, which
     * throws for unknown names.
     */
    public static KeyAlgorithm fromName(String str) {
        if ("AES_GCM_NoPadding_BIOMETRIC".equals(str)) {
            return AES_GCM_NoPadding;
        }
        return "RSA_ECB_PKCS1Padding".equals(str) ? RSA_ECB_OAEPwithSHA_256andMGF1Padding : valueOf(str);
    }

    KeyAlgorithm(Guards spec) {
        this.spec = spec;
    }
}
