/*
 * Runs SmartCardSigner end to end against a VirtualCard that each test inserts into the first
 * PC/SC reader before it runs and takes out afterwards. Signatures are checked with the JDK
 * Signature class against the public key of the certificate the result carries. Text is verified
 * as SHA256withECDSA over its UTF-8 bytes, and a given digest as NONEwithECDSA. Other tests check
 * the serial after removal, how a wrong PIN or a missing card shows up as the cause of
 * SigningException, and what SignerTest.main prints.
 */
package si.quasara.smartcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.atrust.cashregister.SmartCardException;
import card.VirtualCard;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import si.quasara.smartcard.exception.NoCardException;
import si.quasara.smartcard.exception.SigningException;
import si.quasara.smartcard.exception.SigningResult;

public class SmartCardSignerTest {
    /**
     * The virtual card is created with this PIN, so signing succeeds only when this same string is
     * passed to sign.
     */
    private static final String PIN = "123456";

    private final SmartCardSigner signer = SmartCardSigner.getInstance();
    private VirtualCard card;

    @Before
    public void insertCard() throws Exception {
        card = new VirtualCard(PIN);
        // run blocks answering the reader for as long as the card is in, so it needs its own
        // thread; the wait then allows up to ten seconds for the reader to see the card.
        new Thread(card).start();
        assertTrue(reader().waitForCardPresent(10000));
    }

    @After
    public void removeCard() throws Exception {
        // Closing the card's connection takes it out, and waiting for absence keeps the next test
        // from starting while the reader still holds the old card.
        card.close();
        assertTrue(reader().waitForCardAbsent(10000));
    }

    @Test
    public void signsUtf8Text() throws Exception {
        String text = "Grüße, 10 €";
        SigningResult result = signer.sign(text, PIN);
        // The signature is checked over the UTF-8 bytes, so the test fails if sign encodes the
        // text another way; decoding the Base64 form also covers getSignatureBase64.
        assertTrue(verifies("SHA256withECDSA", result, text.getBytes(StandardCharsets.UTF_8),
                Base64.getDecoder().decode(result.getSignatureBase64())));
        // The serial must be the certificate serial in uppercase hex with no leading zeros; for
        // example, serial 255 gives "FF".
        assertEquals(result.getCertificate().getSerialNumber().toString(16).toUpperCase(),
                result.getCertificateSerialHex());
    }

    @Test
    public void signsGivenDigest() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(new byte[] {1, 2, 3});
        SigningResult result = signer.sign(digest, PIN);
        // NONEwithECDSA does no hashing, so this passes only if sign sends the given digest to the
        // card unchanged rather than hashing it again.
        assertTrue(verifies("NONEwithECDSA", result, digest, result.getSignature()));
    }

    @Test
    public void readsSerialUntilCardIsTakenOut() throws Exception {
        assertEquals(signer.sign("text", PIN).getCertificateSerialHex(), signer.getCertificateSerialHex());
        removeCard();
        // Once the card is out, the signer answers "FFFFFF" instead of throwing, while signing
        // fails with NoCardException as the cause.
        assertEquals("FFFFFF", signer.getCertificateSerialHex());
        assertSigningFailsWith(PIN, NoCardException.class);
    }

    @Test
    public void wrongPinIsRefused() throws Exception {
        // The card library's exception for the refused PIN must arrive as the cause of
        // SigningException.
        assertSigningFailsWith("654321", SmartCardException.class);
    }

    @Test
    public void signerTestPrintsSignature() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Output is captured as UTF-8 with autoflush, and the finally block restores stdout even
        // if main throws.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            SignerTest.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        String printed = out.toString("UTF-8");
        assertTrue(printed, printed.startsWith("********************\n** Signature test **\n")
                && printed.contains("\nData to sign: This is some fake data to be signed.\nSignature: M"));
    }

    /**
     * Verifying with the certificate's public key proves that the signature came from the key
     * matching the certificate returned with it.
     */
    private static boolean verifies(String algorithm, SigningResult result, byte[] data, byte[] signature)
            throws Exception {
        Signature verifier = Signature.getInstance(algorithm);
        verifier.initVerify(result.getCertificate().getPublicKey());
        verifier.update(data);
        return verifier.verify(signature);
    }

    /**
     * The AssertionError thrown by fail is not a SigningException, so a sign call that succeeds
     * makes the test fail; isInstance also accepts subclasses of the expected cause.
     */
    private void assertSigningFailsWith(String pin, Class<?> cause) {
        try {
            signer.sign("text", pin);
            fail();
        } catch (SigningException e) {
            assertTrue(cause.isInstance(e.getCause()));
        }
    }

    private static CardTerminal reader() throws Exception {
        // Takes the first PC/SC terminal, which must be the virtual reader; an empty list makes
        // get throw IndexOutOfBoundsException.
        return TerminalFactory.getInstance("PC/SC", null).terminals().list().get(0);
    }
}
