/*
 * Runs Principal.main with certificate, key, password and RFC arguments while capturing standard
 * output in a buffer. It then compares every printed line exactly.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PrincipalTest {

    @Test
    public void imprimeLosDatosDelCertificado() throws Exception {
        PrintStream salida = System.out;
        ByteArrayOutputStream impreso = new ByteArrayOutputStream();
        // Autoflush is on, so each println reaches the buffer at once.
        System.setOut(new PrintStream(impreso, true));
        try {
            Principal.main(new String[]{"src/test/resources/csd.cer", "src/test/resources/csd.key", "contrasena", "AAA010101AAA"});
        } finally {
            // Restored in finally so that later tests print normally even if main throws.
            System.setOut(salida);
        }
        // The trailing "" makes the joined text end with a separator, matching a println after the
        // last line.
        assertEquals(String.join(System.lineSeparator(), "00001000000700000001", "10/12/2026 To 10/12/2030",
                "tipo cert:true", "true", "true", "true", "true", ""), impreso.toString());
    }
}
