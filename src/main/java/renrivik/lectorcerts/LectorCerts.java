/*
 * Loads an X.509 certificate from a plain file, from a file passed through
 * Criptografia.desencriptar, or from raw bytes, and answers checks on it: chaining to bundled CA
 * and intermediate certificates, the key-usage pattern, the validity dates, the serial number and
 * a subject substring. When given a key path or key bytes plus a password, it also parses a PKCS#8
 * private key and tests by an RSA round trip that it pairs with the certificate's public key. The
 * parsed key is cached in privateKey, so for a key given as a path isCorrectPassword must run
 * before correspondenClaves; for key bytes, getPrivateKey parses them on first use.
 */
package renrivik.lectorcerts;

import renrivik.criptografia.Criptografia;
import renrivik.lectorcerts.excepcion.LectorCertsExcepcion;
import renrivik.lectorcerts.excepcion.VerificadorCertificadoRaizExcepcion;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.apache.commons.ssl.PKCS8Key;

public class LectorCerts {

    /**
     * Set by every constructor and read by all instance checks.
     */
    private X509Certificate certificado;
    /**
     * Cache of the parsed key, filled by isCorrectPassword or lazily by getPrivateKey; null until
     * one of them succeeds.
     */
    private PKCS8Key privateKey;
    /**
     * Raw key bytes from the byte-array constructor, used as the key source when no key path is
     * set.
     */
    private byte[] privateKeyArr;

    /**
     * Key file path from the three-string constructor; when set, isCorrectPassword reads the key
     * from this file instead of privateKeyArr.
     */
    private String archivoPrivateKey;
    private String password;

    /**
     * Opened on the certificate file by the three-string constructor and exposed through
     * getfInputCert; no method here reads from it.
     */
    private FileInputStream fInputCert;
    /**
     * Loads the certificate through the seed overload of cargaCertificado, where an empty seed
     * reads the file as plain; errors are printed and rethrown unchanged.
     */
    public LectorCerts(String archivoCer, String semilla) throws LectorCertsExcepcion {
        try {
            this.certificado = LectorCerts.cargaCertificado(archivoCer, semilla);
        } catch (LectorCertsExcepcion lce) {
            System.out.println(lce.getLocalizedMessage());
            throw lce;
        }
    }
    /**
     * Always passes the path through Criptografia.desencriptar before parsing; errors are printed
     * and rethrown.
     */
    public LectorCerts(String archivoCer) throws LectorCertsExcepcion {
        try {
            this.certificado = LectorCerts.cargaCertificado(archivoCer);
        } catch (LectorCertsExcepcion lce) {
            System.out.println(lce.getLocalizedMessage());
            throw lce;
        }
    }

    /**
     * Reads the certificate as a plain file and only stores the key path and password; the key
     * itself is parsed later by isCorrectPassword.
     */
    public LectorCerts(String archivoCer, String archivoKey, String password) throws LectorCertsExcepcion {
        try {
            // A missing certificate file surfaces here first and goes to the FileNotFoundException
            // branch below, wrapped with the same message cargaCertificado uses.
            fInputCert = new FileInputStream(archivoCer);
            certificado = LectorCerts.cargaCertificado(archivoCer, false);
            this.password = password;
            this.archivoPrivateKey=archivoKey;
        } catch (FileNotFoundException ex) {
            System.out.println(ex.getLocalizedMessage());
            throw new LectorCertsExcepcion("Error al leer el certificado de sello digital", "renrivik.lectorcerts.LectorCerts.LectorCerts.FileNotFoundException.", ex);
        } catch (LectorCertsExcepcion lce) {
            System.out.println(lce.getLocalizedMessage());
            throw lce;
        }
    }

    /**
     * Parses the certificate from the given bytes and keeps the key bytes unparsed; getPrivateKey
     * or isCorrectPassword decode them with the password. Parse failures are logged and rethrown
     * wrapped in a plain Exception.
     */
    public LectorCerts(byte[] publicKey, byte[] privateKey, String password) throws Exception{
        try {
            this.password = password;
            this.privateKeyArr = privateKey;
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            certificado = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(publicKey));
        } catch (GeneralSecurityException ex) {
            Logger.getLogger(LectorCerts.class.getName()).log(Level.SEVERE, null, ex);
            throw new Exception(ex);
        }
    }

    /**
     * An empty semilla reads archivoCer directly; any other value opens whatever
     * Criptografia.desencriptar returns for the path and seed. semilla must be non-null, since
     * equals is called on it. CertificateException and FileNotFoundException each map to a
     * LectorCertsExcepcion with its own message.
     */
    public static X509Certificate cargaCertificado(String archivoCer, String semilla) throws LectorCertsExcepcion {
        X509Certificate certificadoAux = null;
        FileInputStream fis = null;
        try {
            if (!semilla.equals("")) {
                fis = new FileInputStream(Criptografia.desencriptar(archivoCer, semilla));
            } else {
                fis = new FileInputStream(archivoCer);
            }
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            certificadoAux = (X509Certificate) cf.generateCertificate(fis);
        } catch (CertificateException ce) {
            throw new LectorCertsExcepcion("Archivo de clave pública incorrecto.", "renrivik.lectorcerts.LectorCerts.LectorCerts.CertificateException.", ce);
        } catch (FileNotFoundException fnfe) {
            throw new LectorCertsExcepcion("Error al leer el certificado de sello digital", "renrivik.lectorcerts.LectorCerts.LectorCerts.FileNotFoundException.", fnfe);
        }
        return certificadoAux;

    }

    /**
     * Same parsing and error mapping as the seed overload, but it always opens the result of the
     * one-argument Criptografia.desencriptar.
     */
    public static X509Certificate cargaCertificado(String archivoCer) throws LectorCertsExcepcion {
        X509Certificate certificadoAux = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(Criptografia.desencriptar(archivoCer));
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            certificadoAux = (X509Certificate) cf.generateCertificate(fis);
        } catch (CertificateException ce) {
            throw new LectorCertsExcepcion("Archivo de clave pública incorrecto.", "renrivik.lectorcerts.LectorCerts.LectorCerts.CertificateException.", ce);
        } catch (FileNotFoundException fnfe) {
            throw new LectorCertsExcepcion("Error al leer el certificado de sello digital", "renrivik.lectorcerts.LectorCerts.LectorCerts.FileNotFoundException.", fnfe);
        }
        return certificadoAux;

    }

    /**
     * encriptado chooses between the desencriptar path and the plain file; the three-string
     * constructor passes false.
     */
    public static X509Certificate cargaCertificado(String archivoCer, boolean encriptado) throws LectorCertsExcepcion {
        X509Certificate certificadoAux = null;
        FileInputStream fis = null;
        try {
            if (encriptado) {
                fis = new FileInputStream(Criptografia.desencriptar(archivoCer));
            } else {
                fis = new FileInputStream(archivoCer);
            }
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            certificadoAux = (X509Certificate) cf.generateCertificate(fis);
        } catch (CertificateException ce) {
            throw new LectorCertsExcepcion("Archivo de clave pública incorrecto.", "renrivik.lectorcerts.LectorCerts.LectorCerts.CertificateException.", ce);
        } catch (FileNotFoundException fnfe) {
            throw new LectorCertsExcepcion("Error al leer el certificado de sello digital", "renrivik.lectorcerts.LectorCerts.LectorCerts.FileNotFoundException.", fnfe);
        }
        return certificadoAux;

    }

    public X509Certificate getCertificado() {
        return certificado;
    }

    public void setCertificado(X509Certificate certificado) {
        this.certificado = certificado;
    }

    /**
     * Builds a trust set from the CA and intermediate certificates bundled as classpath resources
     * and asks VerificadorCertificadoRaiz for a path from the held certificate; a non-null result
     * means true. Parse or verification errors are printed and yield false rather than
     * propagating.
     */
    public boolean isSAT() {
        Set<X509Certificate> certificados = new HashSet<X509Certificate>();
        boolean sat = false;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate certificadoCA = (X509Certificate) cf.generateCertificate(getClass().getResourceAsStream("/renrivik/lectorcerts/certificadosat/ca.crt"));
            X509Certificate certificadoIntermedio = (X509Certificate) cf.generateCertificate(getClass().getResourceAsStream("/renrivik/lectorcerts/certificadosat/int.cer"));
            certificados.add(certificadoCA);
            certificados.add(certificadoIntermedio);
            PKIXCertPathBuilderResult verificado = VerificadorCertificadoRaiz.verificaCertificado(certificado, certificados);
            if (verificado != null) {
                sat = true;
            }
        } catch (CertificateException ce) {
            System.out.println(ce.getLocalizedMessage());
        } catch (VerificadorCertificadoRaizExcepcion vcre) {
            System.out.println(vcre.getLocalizedMessage());
        }
        return sat;
    }

    public boolean isCSD() {

        // The fixed eight-slot copy makes any key-usage bits the certificate lacks read as false,
        // and bits beyond index 7 are ignored.
        boolean[] keyUsage = new boolean[8];

        for (int i = 0; i < certificado.getKeyUsage().length; i++) {
            if (i < 8) {
                keyUsage[i] = certificado.getKeyUsage()[i];
            }
        }
        // Packs the bits with index 0 as the high bit: keyUsage[7] adds 1, keyUsage[6] adds 2, and
        // so on up to keyUsage[0], which adds 128. So 192 = 128 + 64 means exactly bits 0 and 1
        // are set (digitalSignature and nonRepudiation in X.509 order) and all others are clear; a
        // certificate that also has keyEncipherment (bit 2) gives 224 and fails.
        int patronBits = 0;
        int exp = 1;
        for (int i = 0; i < 8; i++) {
            if (keyUsage[7 - i] == true) {
                patronBits = patronBits + exp;
            }
            exp = exp * 2;
        }
        if (patronBits != 192) {
            return false;
        }
        // Once the key-usage test passes, a null or empty RFC 2253 subject name string still makes
        // the result false.
        String OU = certificado.getSubjectX500Principal().getName("RFC2253", Collections.singletonMap("OU", ""));
        if (OU == null || OU.equals("")) {
            return false;
        }

        return true;
    }

    /**
         * Obtiene la vigencia del certificado representado por 
         * este objeto. En forma de texto.
         * @return vigencia en un <code>String</code>.
         * @see LectorCerts#getNumeroSerie() 
     */
    public String getVigencia() {
        // Both dates are formatted in the JVM default time zone, not the certificate's own UTC
        // times.
        SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");
        String inicio = formato.format(certificado.getNotBefore());
        String fin = formato.format(certificado.getNotAfter());

        return inicio+ " To " + fin;
    }

    /**
     * Obtiene el número de serie del certificado.
     * @return número de serie del certificado representado por este objeto.
     * @see LectorCerts#getVigencia() 
     */
    public String getNumeroSerie() {

        //formato hexadecimal
        String numeroSerieHex = certificado.getSerialNumber().toString(16);

        // Accumulates the low digit of each pair taken from the lowercase, unpadded BigInteger
        // hex; for a serial whose hex is 3330303031, the pairs 33, 30, 30, 30, 31 give 30001.
        String numeroSerie = "";
        if (numeroSerieHex.length() % 2 == 1) {
            numeroSerieHex.concat(" ");
        }
        // se toma el segundo dígito de cada par hexadecimal
        for (int i = 0; i < numeroSerieHex.length() / 2; i++) {
            String aux = numeroSerieHex.substring(i * 2, (i * 2) + 2);
            numeroSerie = numeroSerie.concat(aux.substring(1));
        }
        return numeroSerie;
    }

     /**
     * Verifica si la fecha actual se encuentra dentro del intervalo indicado por 
     * <i>not after</i> y <i>not before</i> del certificado encapsulado 
     * por este objeto.
     *
     * @return true si el certificado encapsulado es
     * válido, false en otro caso.
     */
    public boolean isVigente() {
        // Both comparisons are strict, so an instant exactly equal to notBefore or notAfter counts
        // as not valid.
        Date today = new Date();

        if ((today.compareTo(certificado.getNotBefore()) > 0) && (certificado.getNotAfter().compareTo(today) > 0)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Parses the PKCS#8 key from the file when a key path is set, otherwise from privateKeyArr,
     * and caches it in privateKey on success. Any failure, including a null password, prints a
     * message and returns false, and leaves any previously cached key in place.
     */
    public boolean isCorrectPassword() {

        try {
            if(archivoPrivateKey!=null && !archivoPrivateKey.isEmpty()){
                setPrivateKey(new PKCS8Key(new FileInputStream(archivoPrivateKey), getPassword().toCharArray()));
            }else{
                this.privateKey = new PKCS8Key(getPrivateKeyArr(), this.getPassword().toCharArray());
            }
            return true;
        } catch (Exception ex) {
            System.out.println("Archivo de llave privada o contraseña incorrecta.");
            return false;
        }
    }

    /**
     * Pairs the certificate's public key with the cached private key and runs validateKeys. When
     * getPrivateKey returns null, as with a key file before isCorrectPassword, the call throws
     * here and the result is false.
     */
    public boolean correspondenClaves() {
        try {
            validateKeys(new KeyPair(this.certificado.getPublicKey(), this.getPrivateKey().getPrivateKey()));
            return true;
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            return false;
        }
    }

    /**
     * A plain, case-sensitive substring search in the subject DN string; an empty rfc matches any
     * subject and returns true.
     */
    public boolean verificaRFC(String rfc) {
        if (this.certificado.getSubjectDN().getName().indexOf(rfc) < 0) {
            System.out.println("RFC cert:"+this.certificado.getSubjectDN().getName());
            System.out.println("el RFC de la llave privada no coincide con el RFC ingresado.");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Encrypts the fixed text with the public key and decrypts it with the private key under the
     * provider's default RSA transformation; only a matching pair restores the text. A wrong key
     * may fail inside doFinal instead of at the comparison, and a non-RSA key fails at
     * Cipher.init; all of these reach the caller as exceptions.
     */
    private void validateKeys(KeyPair keys) throws Exception {
        String verify = "verify";
        Cipher cipherEncrypt = Cipher.getInstance("RSA");
        cipherEncrypt.init(Cipher.ENCRYPT_MODE, keys.getPublic());
        byte[] ciphertext = cipherEncrypt.doFinal(verify.getBytes("UTF8"));
        Cipher cipherDecrypt = Cipher.getInstance("RSA");
        cipherDecrypt.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        byte[] plaintext = cipherDecrypt.doFinal(ciphertext);
        String verifyDecrypted = new String(plaintext, "UTF8");
        if (!verifyDecrypted.equals(verify)) {
            throw new Exception("La llave privada no corresponde con la llave publica.");
        }
    }

    /**
     * On the first call, with nothing cached and a non-empty array, parses privateKeyArr; a parse
     * failure is logged and null is returned. With a key path and no earlier isCorrectPassword
     * call, this returns null.
     */
    public PKCS8Key getPrivateKey() {
        if(this.privateKey==null && 
                this.getPrivateKeyArr()!=null &&
                this.getPrivateKeyArr().length>0){
            try {
                setPrivateKey(new PKCS8Key(getPrivateKeyArr(), getPassword().toCharArray()));
            } catch (GeneralSecurityException ex) {
                Logger.getLogger(LectorCerts.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return privateKey;
    }

    public void setPrivateKey(PKCS8Key privateKey) {
        this.privateKey = privateKey;
    }

    public FileInputStream getfInputCert() {
        return fInputCert;
    }

    public void setfInputCert(FileInputStream fInputCert) {
        this.fInputCert = fInputCert;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public byte[] getPrivateKeyArr() {
        return privateKeyArr;
    }

    public void setPrivateKeyArr(byte[] privateKeyArr) {
        this.privateKeyArr = privateKeyArr;
    }

    
}
