/*
 * Exercises LectorCerts against fixture files in src/test/resources: a plain certificate and key,
 * copies encrypted with an explicit seed and with the default seed, a second certificate and key
 * pair, and an unrelated certificate. Most checks compare a loaded certificate with the one from
 * csd(); X509Certificate equality compares encoded forms, so equal results mean identical
 * certificates. The last test loads the classes again through a separate loader from a path that
 * contains a space.
 */
package renrivik.lectorcerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;

import org.apache.commons.ssl.PKCS8Key;
import org.junit.Test;

import renrivik.lectorcerts.excepcion.LectorCertsExcepcion;

public class LectorCertsTest {

    private static final String DIR = "src/test/resources/";

    private static X509Certificate csd() throws Exception {
        return LectorCerts.cargaCertificado(DIR + "csd.cer", false);
    }

    private static byte[] lee(String archivo) throws Exception {
        return Files.readAllBytes(Paths.get(DIR + archivo));
    }

    @Test
    public void cargaCertificadoSinEncriptar() throws Exception {
        assertNotNull(csd());
        assertEquals(csd(), LectorCerts.cargaCertificado(DIR + "csd.cer", ""));
        assertEquals(csd(), new LectorCerts(DIR + "csd.cer", DIR + "csd.key", "contrasena").getCertificado());
    }

    @Test
    public void archivoInexistenteOQueNoEsCertificadoLanzaExcepcion() {
        assertThrows(LectorCertsExcepcion.class, () -> LectorCerts.cargaCertificado(DIR + "no-existe.cer", false));
        // A readable file that is not a certificate must also raise LectorCertsExcepcion, not a
        // lower-level parsing error.
        assertThrows(LectorCertsExcepcion.class, () -> LectorCerts.cargaCertificado(DIR + "csd.key", false));
        assertThrows(LectorCertsExcepcion.class, () -> LectorCerts.cargaCertificado(DIR + "csd.key", ""));
        assertThrows(LectorCertsExcepcion.class, () -> LectorCerts.cargaCertificado(DIR + "no-existe.cer"));
        assertThrows(LectorCertsExcepcion.class, () -> new LectorCerts(DIR + "no-existe.cer", DIR + "csd.key", "contrasena"));
    }

    @Test
    public void cargaCertificadoEncriptadoConSemilla() throws Exception {
        assertEquals(csd(), new LectorCerts(DIR + "csd-semilla.cer.enc", "semilla").getCertificado());
        assertEquals(csd(), LectorCerts.cargaCertificado(DIR + "csd-semilla.cer.enc", "semilla"));
        // A wrong seed is expected to surface as IllegalArgumentException, the type
        // Criptografia.desencriptar throws when decryption fails.
        assertThrows(IllegalArgumentException.class, () -> LectorCerts.cargaCertificado(DIR + "csd-semilla.cer.enc", "otra"));
    }

    @Test
    public void cargaCertificadoEncriptadoConSemillaPredeterminada() throws Exception {
        assertEquals(csd(), new LectorCerts(DIR + "csd-predeterminada.cer.enc").getCertificado());
        assertEquals(csd(), LectorCerts.cargaCertificado(DIR + "csd-predeterminada.cer.enc"));
        assertEquals(csd(), LectorCerts.cargaCertificado(DIR + "csd-predeterminada.cer.enc", true));
    }

    @Test
    public void cargaDesdeBytes() throws Exception {
        LectorCerts cert = new LectorCerts(lee("csd.cer"), lee("csd.key"), "contrasena");
        assertTrue(cert.isCorrectPassword());
        assertTrue(cert.correspondenClaves());
        // A wrong password does not make the constructor throw; it is only reported through
        // isCorrectPassword.
        assertFalse(new LectorCerts(lee("csd.cer"), lee("csd.key"), "otra").isCorrectPassword());
        // Passing key bytes where the certificate belongs must fail at construction; any Exception
        // type is accepted.
        assertThrows(Exception.class, () -> new LectorCerts(lee("csd.key"), lee("csd.key"), "contrasena"));
    }

    @Test
    public void datosDelCertificado() throws Exception {
        LectorCerts cert = new LectorCerts(DIR + "csd.cer", DIR + "csd.key", "contrasena");
        assertEquals("00001000000700000001", cert.getNumeroSerie());
        assertEquals("10/12/2026 To 10/12/2030", cert.getVigencia());
        assertTrue(cert.isVigente());
        assertTrue(cert.isCSD());
        assertFalse(new LectorCerts(DIR + "fiel.cer", DIR + "fiel.key", "contrasena").isCSD());
        assertTrue(cert.verificaRFC("AAA010101AAA"));
        assertFalse(cert.verificaRFC("BBB020202BBB"));
    }

    @Test
    public void contrasenaIncorrectaOLlaveDeOtroCertificado() throws Exception {
        // With a wrong password both checks are false.
        LectorCerts incorrecta = new LectorCerts(DIR + "csd.cer", DIR + "csd.key", "otra");
        assertFalse(incorrecta.isCorrectPassword());
        assertFalse(incorrecta.correspondenClaves());
        // A key from the other pair decrypts with the right password yet does not match the
        // certificate, which tells the two checks apart.
        LectorCerts ajena = new LectorCerts(DIR + "csd.cer", DIR + "fiel.key", "contrasena");
        assertTrue(ajena.isCorrectPassword());
        assertFalse(ajena.correspondenClaves());
    }

    @Test
    public void isSAT() throws Exception {
        assertTrue(new LectorCerts(DIR + "csd.cer", DIR + "csd.key", "contrasena").isSAT());
        // The unrelated certificate must report false even though it is paired with a valid key.
        assertFalse(new LectorCerts(DIR + "ajeno.cer", DIR + "csd.key", "contrasena").isSAT());
    }

    @Test
    public void isSATDesdeUnaCarpetaConEspacios() throws Exception {
        // The symbolic link named "con espacios" makes the class location URL contain an encoded
        // space. It needs compiled classes in target/classes and a filesystem that allows symbolic
        // links.
        Path clases = Files.createSymbolicLink(Files.createTempDirectory("lectorcerts").resolve("con espacios"),
                Paths.get("target/classes").toAbsolutePath());
        // The second entry adds the archive holding PKCS8Key so the isolated loader can resolve
        // that dependency; the platform parent keeps the test classpath copy of LectorCerts out.
        URL[] rutas = {clases.toUri().toURL(), PKCS8Key.class.getProtectionDomain().getCodeSource().getLocation()};
        try (URLClassLoader cargador = new URLClassLoader(rutas, ClassLoader.getPlatformClassLoader())) {
            Class<?> clase = cargador.loadClass(LectorCerts.class.getName());
            // Reflection is needed because the class from the new loader is a different type from
            // the imported LectorCerts, so a cast would fail.
            Object cert = clase.getConstructor(String.class).newInstance(DIR + "csd-predeterminada.cer.enc");
            // invoke returns a boxed Boolean, which assertEquals compares with the autoboxed true.
            assertEquals(true, clase.getMethod("isSAT").invoke(cert));
        }
    }
}
