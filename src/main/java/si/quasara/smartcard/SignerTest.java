/*
 * Command-line check of smart card signing: it takes a fixed sample string, has the shared
 * SmartCardSigner sign it with a hard-coded PIN, then prints a banner, the input and the Base64
 * signature. Any failure, including a missing reader or card, only prints a stack trace.
 */
package si.quasara.smartcard;

import si.quasara.smartcard.exception.SigningResult;

public class SignerTest {
    private static final String PIN = "123456";

    public static void main(String[] args) {
        try {
            String textToSign = getFakeData();

            SmartCardSigner signer = SmartCardSigner.getInstance();
            // The String overload hashes the text with SHA-256 before the card signs it.
            SigningResult signingResult = signer.sign(textToSign, PIN);

            outputTitle();
            outputResult(textToSign, signingResult);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void outputResult(String textToSign, SigningResult signingResult) {
        System.out.println("Data to sign: " + textToSign);
        System.out.println("Signature: " + signingResult.getSignatureBase64());
    }

    private static void outputTitle() {
        System.out.println("********************");
        System.out.println("** Signature test **");
        System.out.println("********************");
    }

    private static String getFakeData() {
        return "This is some fake data to be signed.";
    }
}
