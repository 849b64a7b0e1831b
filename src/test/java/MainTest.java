import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Main as the command line does and reads the JSON it prints. Main keeps the config path
 * from one call to the next, so every call names its config.
 */
class MainTest {

    private static JsonObject run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            Main.main(args);
        } finally {
            // Restore in finally so an exception from main does not leave System.out redirected
            // for later tests.
            System.setOut(out);
        }
        // The whole buffer must parse as one object, so main has to print exactly one response.
        return new Gson().fromJson(buffer.toString(), JsonObject.class);
    }

    private static String signed(String data) {
        JsonObject encrypted = run("config.json", "encrypt", data);
        assertEquals(200, encrypted.get("status").getAsInt());
        return encrypted.getAsJsonObject("result").get("dataSigned").getAsString();
    }

    @Test
    void decryptGivesBackWhatEncryptWrapped() {
        JsonObject decrypted = run("config.json", "decrypt", signed("{\"amount\":\"10.00\"}"));
        assertEquals(200, decrypted.get("status").getAsInt());
        assertEquals("{\"amount\":\"10.00\"}", decrypted.getAsJsonObject("result").get("plaintext").getAsString());
    }

    @Test
    void alteredSignatureGivesNoPlaintext() {
        String dataSigned = signed("hello world");
        // Ten characters past the last dot lands inside the final, signature segment. Swapping to
        // 'A', or to 'B' when it already is 'A', always changes that character.
        int at = dataSigned.lastIndexOf('.') + 10;
        char swapped = dataSigned.charAt(at) == 'A' ? 'B' : 'A';
        String altered = dataSigned.substring(0, at) + swapped + dataSigned.substring(at + 1);
        JsonObject decrypted = run("config.json", "decrypt", altered);
        // A tampered token still gives status 200. Only the plaintext field is missing.
        assertEquals(200, decrypted.get("status").getAsInt());
        assertFalse(decrypted.getAsJsonObject("result").has("plaintext"));
    }

    @Test
    void wrongNumberOfArgumentsIsBadRequest() {
        assertEquals(400, run("encrypt").get("status").getAsInt());
        assertEquals(400, run("config.json", "encrypt", "x", "y").get("status").getAsInt());
    }

    @Test
    void missingConfigIsNotFound() {
        JsonObject response = run("missing.json", "encrypt", "x");
        assertEquals(404, response.get("status").getAsInt());
        assertEquals("RSA key not found", response.get("message").getAsString());
    }

    @Test
    void unreadableMerchantKeyIsNotFound(@TempDir Path dir) throws IOException {
        // Sign with the working config first. Every call names its config, so the later calls only
        // see the broken key.
        String dataSigned = signed("hello world");
        Path config = Files.writeString(dir.resolve("config.json"),
                "{\"2c2pPubKeyURL\":\"stubs/gateway-cert.pem\",\"merchantPriKeyURL\":\"missing.der\"}");
        assertEquals(404, run(config.toString(), "encrypt", "x").get("status").getAsInt());
        assertEquals(404, run(config.toString(), "decrypt", dataSigned).get("status").getAsInt());
    }
}
