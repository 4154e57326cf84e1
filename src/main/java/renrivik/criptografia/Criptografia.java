/*
 * Decrypts a file by reading it whole into memory and checking for an 8-byte "Salted__" marker
 * followed by an 8-byte salt. It then derives 48 bytes with PBKDF2-HMAC-SHA256 from the seed and
 * that salt, and uses the first 32 as the AES key and the last 16 as the IV. The AES-CBC plaintext
 * is written to a temporary file that is returned. The one-argument overload only delegates with
 * the built-in seed.
 */
package renrivik.criptografia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Desencripta archivos cifrados con
 * <code>openssl enc -aes-256-cbc -pbkdf2 -pass pass:SEMILLA</code>.
 */
public class Criptografia {

    private static final String SEMILLA_PREDETERMINADA = "lectorcerts";
    /**
     * The salt sits right after this marker in bytes 8 to 15, so the ciphertext always starts at
     * offset 16.
     */
    private static final byte[] ENCABEZADO = "Salted__".getBytes(StandardCharsets.US_ASCII);
    /**
     * Must equal the iteration count used when encrypting; any other value derives a different key
     * and decryption then fails its padding check.
     */
    private static final int ITERACIONES = 10000;

    /**
     * Desencripta el archivo con la semilla predeterminada.
     * @return archivo temporal con el contenido desencriptado.
     */
    public static File desencriptar(String archivo) throws FileNotFoundException {
        return desencriptar(archivo, SEMILLA_PREDETERMINADA);
    }

    /**
     * Desencripta el archivo con la semilla indicada.
     * @return archivo temporal con el contenido desencriptado.
     */
    public static File desencriptar(String archivo, String semilla) throws FileNotFoundException {
        // Opened outside the try so a missing file escapes as the declared FileNotFoundException,
        // while try (fis) still closes the stream.
        FileInputStream fis = new FileInputStream(archivo);
        try (fis) {
            byte[] datos = fis.readAllBytes();
            // Files shorter than 16 bytes cannot hold marker plus salt; a 12-byte file is rejected
            // here before any slicing.
            if (datos.length < 16 || !Arrays.equals(Arrays.copyOf(datos, ENCABEZADO.length), ENCABEZADO)) {
                throw new IllegalArgumentException("El archivo " + archivo + " no está encriptado con una semilla.");
            }
            // 48 * 8 = 384 bits, so the derived output is 48 bytes: 32 for the key and 16 for the
            // IV.
            PBEKeySpec spec = new PBEKeySpec(semilla.toCharArray(), Arrays.copyOfRange(datos, ENCABEZADO.length, 16), ITERACIONES, 48 * 8);
            byte[] claveIv = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(claveIv, 0, 32, "AES"), new IvParameterSpec(claveIv, 32, 16));
            // A wrong seed normally ends in a padding failure here, a GeneralSecurityException
            // that is rethrown below as IllegalArgumentException.
            byte[] claro = cipher.doFinal(datos, 16, datos.length - 16);
            File temporal = File.createTempFile("lectorcerts", ".tmp");
            // The plaintext file stays on disk until the JVM exits, so callers can read it any
            // time before then.
            temporal.deleteOnExit();
            Files.write(temporal.toPath(), claro);
            return temporal;
        } catch (GeneralSecurityException gse) {
            throw new IllegalArgumentException("No se pudo desencriptar " + archivo + " con la semilla dada.", gse);
        } catch (IOException ioe) {
            throw new UncheckedIOException(ioe);
        }
    }
}
