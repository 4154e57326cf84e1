/*
 * Checked exception for root certificate verification failures, with messages built from an
 * optional leading path, a fixed label, the error text and, when a cause is passed, its localized
 * message.
 */
package renrivik.lectorcerts.excepcion;

public class VerificadorCertificadoRaizExcepcion extends Exception
{

    public VerificadorCertificadoRaizExcepcion()
    {
        super("VerificadorCertificadoRaizExcepcion : " + "Error en la clase de verificacion de certificado raiz.");
    }

    public VerificadorCertificadoRaizExcepcion(String error, String ruta)
    {
        // No separator follows the path: ruta "a/" and error "x" give
        // "a/VerificadorCertificadoRaizExcepcion : x".
        super(ruta + "VerificadorCertificadoRaizExcepcion : " + error);
    }

    public VerificadorCertificadoRaizExcepcion(String error, String ruta, Throwable cause)
    {
        super(ruta + "VerificadorCertificadoRaizExcepcion : " + error + "\n" + cause.getLocalizedMessage(), cause);
    }

    public VerificadorCertificadoRaizExcepcion(String error, Throwable cause)
    {
        // The cause must be non-null because getLocalizedMessage is called on it.
        super("VerificadorCertificadoRaizExcepcion : " + error + "\n" + cause.getLocalizedMessage(), cause);
    }
}
