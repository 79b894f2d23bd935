// Stand-in for the cash-register smart card: inserted into the virtual PC/SC reader (vpcd) on
// localhost:35963, it answers as the card until its connection is closed, which takes it out.
package card;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;

import javax.smartcardio.CommandAPDU;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class VirtualCard implements Runnable {
    private static final byte[] AID = {(byte) 0xD0, 0x40, 0x00, 0x00, 0x17, 0x00, 0x12, 0x01};
    private static final byte[] ATR = {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01};

    private final String pin;
    private final KeyPair keyPair;
    private final byte[] certificate;
    private final Socket socket;
    private boolean verified;

    /**
     * Makes the card's key and certificate and inserts the card into the reader.
     */
    public VirtualCard(String pin) throws Exception {
        this.pin = pin;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Virtual cash-register card");
        long now = System.currentTimeMillis();
        certificate = new JcaX509v3CertificateBuilder(name, new BigInteger(64, new SecureRandom()),
                new Date(now), new Date(now + 365L * 24 * 3600 * 1000), name, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate()))
                .getEncoded();
        socket = new Socket("localhost", 35963);
    }

    /**
     * Answers the reader until the connection is closed.
     */
    public void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] message = new byte[in.readUnsignedShort()];
                in.readFully(message);
                byte[] answer = message.length == 1 ? control(message[0]) : answer(new CommandAPDU(message));
                if (answer != null) {
                    out.writeShort(answer.length);
                    out.write(answer);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // The connection is closed: the card is out.
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void close() throws IOException {
        socket.close();
    }

    private byte[] control(byte code) {
        if (code == 4) {
            return ATR;
        }
        verified = false;
        return null;
    }

    private byte[] answer(CommandAPDU command) throws Exception {
        int header = command.getCLA() << 24 | command.getINS() << 16 | command.getP1() << 8 | command.getP2();
        switch (header) {
            case 0x00A40400:
                verified = false;
                return Arrays.equals(command.getData(), AID) ? status(0x9000) : status(0x6A82);
            case 0x00200081:
                verified = pin.equals(new String(command.getData(), "US-ASCII"));
                return status(verified ? 0x9000 : 0x6300);
            case 0x002A9E9A:
                if (!verified) {
                    return status(0x6982);
                }
                Signature signature = Signature.getInstance("NONEwithECDSA");
                signature.initSign(keyPair.getPrivate());
                signature.update(command.getData());
                return withStatus(signature.sign());
            case 0x00B08100:
                return withStatus(certificate);
            default:
                return status(0x6D00);
        }
    }

    private static byte[] status(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] withStatus(byte[] data) {
        byte[] answer = Arrays.copyOf(data, data.length + 2);
        answer[data.length] = (byte) 0x90;
        return answer;
    }

    public static void main(String[] args) throws Exception {
        new VirtualCard(args[0]).run();
    }
}
