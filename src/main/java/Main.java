/*
 * Either encrypts data into a JWE (RSA-OAEP key wrap, A256GCM content) under the public key in an
 * X.509 certificate and then signs that JWE as a PS256 JWS with a PKCS#8 private key, or verifies
 * such a JWS with the certificate key and decrypts its payload with the private key. The caller
 * must run setupCerts before any crypto method, because it fills the two static key-path fields
 * that all of them read. Each crypto method reloads its key file on every call and returns null on
 * any failure, which main turns into a 404 response. Results are printed to stdout as JSON.
 */
import com.google.gson.Gson;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.shaded.json.JSONObject;
import com.nimbusds.jwt.EncryptedJWT;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Objects;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import models.Response;
import models.submodels.Result;

public class Main {

    /**
     * Stays null unless three arguments are given, in which case setupCerts falls back to
     * config.json in the working directory.
     */
    private static String configURL;
    /**
     * Set by setupCerts: path to the certificate whose RSA public key is used to encrypt and to
     * verify.
     */
    private static String publicKeyURL_2c2p;
    /**
     * Set by setupCerts: path to the DER PKCS#8 RSA private key used to sign and to decrypt.
     */
    private static String privateKeyURL_merchant;

    public static void main(String[] args) {

        if (args.length < 2) {
            badRequest();
            return;
        }

        // Two arguments are process type and data, and three put a config path first; for example
        // "cfg.json encrypt hello" gives configURL cfg.json, processType encrypt and data hello,
        // while fewer than two or more than three give a 400.
        int index = 0;
        if (args.length == 3) {
            configURL = args[index++];
        } else if (args.length > 3) {
            badRequest();
            return;
        }
        String processType = args[index++];
        String data = args[index];

        // A missing config file, bad JSON or a missing key entry, where get returns null and
        // toString throws, is also reported as key not found.
        try {
            setupCerts();
        } catch (Exception e) {
            keyNotFound();
            return;
        }

        // A process type other than encrypt or decrypt prints nothing.
        if (Objects.equals(processType, "encrypt")) {
            String ciphertext = encrypt(data);
            // The compact JWE string itself becomes the signed payload, so the JWS wraps the
            // ciphertext.
            String dataSigned = signSignature(ciphertext);
            // Either step fails only when its key file can't be read or holds no usable RSA key.
            if (ciphertext == null || dataSigned == null) {
                keyNotFound();
                return;
            }
            Response response = new Response(200, "Encrypt and Signing successful", new Result(ciphertext, dataSigned));
            System.out.println(response.toJSON());
        } else if (Objects.equals(processType, "decrypt")) {
            String verified = verifySignature(data);
            String plaintext = decrypt(verified);
            // A verified payload is just what the gateway signed, so failing to decrypt it means
            // the merchant key can't be read or doesn't fit.
            if (verified != null && plaintext == null) {
                keyNotFound();
                return;
            }
            Response response = new Response(200, "Verify and Decrypt successful", new Result(plaintext));
            System.out.println(response.toJSON());
        }
    }

    public static void setupCerts() throws Exception {
        // read RSA key file paths from config
        File file = new File(configURL == null ? "config.json" : configURL);

        // A relative path resolves against the process working directory.
        byte[] encoded = Files.readAllBytes(Paths.get(file.getAbsoluteFile().toString()));
        String content = new String(encoded, StandardCharsets.UTF_8);
        JSONObject obj = new Gson().fromJson(content, JSONObject.class);

        // Values are read with toString, so a non-string JSON value becomes its text form rather
        // than failing.
        publicKeyURL_2c2p = obj.get("2c2pPubKeyURL").toString();
        privateKeyURL_merchant = obj.get("merchantPriKeyURL").toString();
    }

    public static String encrypt(String data) {
        try {
            RSAPublicKey publicKey = getPublicKey(publicKeyURL_2c2p);
            JWEAlgorithm alg = JWEAlgorithm.RSA_OAEP;
            // A256GCM needs a 256-bit content key, which the key generator below is sized from.
            EncryptionMethod enc = EncryptionMethod.A256GCM;

            // Create the JWE payload
            Payload payload = new Payload(data);

            // Generate and include the CEK
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(enc.cekBitLength());
            // Handing this key to RSAEncrypter makes it the content key that RSA-OAEP wraps.
            SecretKey cek = keyGenerator.generateKey();

            // Set the JWE header
            JWEObject jwe = new JWEObject(new JWEHeader(alg, enc), payload);

            // Encrypt with the recipient's public key
            jwe.encrypt(new RSAEncrypter(publicKey, cek));

            // Serialise to JWE compact form
            return jwe.serialize();
        } catch (Exception e) {
            // The trace goes to stderr, so stdout holds only the JSON response.
            e.printStackTrace();
        }

        return null;
    }

    public static String signSignature(String data) {
        try {
            RSAPrivateKey privateKey = getPrivateKey(privateKeyURL_merchant);

            // Create the JWS payload
            Payload payload = new Payload(data);

            // Create RSA-signer with the private key
            RSASSASigner signer = new RSASSASigner(privateKey);

            // Create JWS object
            JWSHeader header = new JWSHeader(JWSAlgorithm.PS256);
            // PS256 is RSASSA-PSS with SHA-256, which RSASSAVerifier in verifySignature accepts
            // along with the other RSA JWS algorithms.
            JWSObject jwsObject = new JWSObject(header, payload);

            // Compute the RSA signature
            jwsObject.sign(signer);

            // Serialize JWS object to compact format
            return jwsObject.serialize();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String verifySignature(String data) {
        try {
            RSAPublicKey publicKey = getPublicKey(publicKeyURL_2c2p);
            JWSObject jwsObject = JWSObject.parse(data);

            // The payload is returned only for a valid signature, so null covers a bad signature
            // as well as parse or key errors.
            boolean verified = jwsObject.verify(new RSASSAVerifier(publicKey));
            return verified ? jwsObject.getPayload().toString() : null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String decrypt(String data) {
        try {
            RSAPrivateKey privateKey = getPrivateKey(privateKeyURL_merchant);
            // Parsing as an encrypted JWT accepts any JWE compact string; the payload is read as
            // text, so it need not be JSON.
            JWEObject jwe = EncryptedJWT.parse(data);

            // Decrypt with private key
            jwe.decrypt(new RSADecrypter(privateKey));

            // Read the payload
            return jwe.getPayload().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads one certificate with CertificateFactory, which takes PEM or DER; RSAKey.parse fails if
     * the certificate does not hold an RSA key.
     */
    private static RSAPublicKey getPublicKey(String url) throws Exception {
        File file = new File(url);
        FileInputStream is = new FileInputStream(file.getAbsoluteFile());

        CertificateFactory certFactory = CertificateFactory.getInstance("X509");
        X509Certificate certificate = (X509Certificate) certFactory.generateCertificate(is);
        is.close();
        RSAKey rsaKey = RSAKey.parse(certificate);

        return rsaKey.toRSAPublicKey();
    }

    /**
     * Expects raw DER PKCS#8 bytes, not PEM text, and reads the whole file into an array sized by
     * the file length.
     */
    private static RSAPrivateKey getPrivateKey(String url) throws Exception {
        File file = new File(url);
        FileInputStream fis = new FileInputStream(file.getAbsoluteFile());
        DataInputStream dis = new DataInputStream(fis);

        byte[] keyBytes = new byte[(int) file.length()];
        dis.readFully(keyBytes);
        dis.close();

        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return (RSAPrivateKey) kf.generatePrivate(spec);
    }

    private static File getFileFromResource(String url) throws URISyntaxException {
        // The path is resolved against Main's class and classpath; the assert checks for a missing
        // resource only when assertions are enabled.
        URL resource = Main.class.getResource(url);
        assert resource != null;
        return new File(resource.toURI());
    }

    /**
     * Both status helpers print JSON to stdout and return normally, so the process still exits
     * with status 0.
     */
    private static void badRequest() {
        Response response = new Response(400, "Bad request");
        System.out.println(response.toJSON());
    }

    private static void keyNotFound() {
        Response response = new Response(404, "RSA key not found");
        System.out.println(response.toJSON());
    }
}
