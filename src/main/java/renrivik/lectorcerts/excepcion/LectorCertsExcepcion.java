/*
 * Checked exception whose constructors join an optional path, a fixed class label, the error text
 * and, when given, the cause's localized message on a new line.
 */
package renrivik.lectorcerts.excepcion;

public class LectorCertsExcepcion extends Exception
{

    public LectorCertsExcepcion(){
        super("LectorCertsExcepcion : "+ "Error en la clase de comprobante.");
    }

    public LectorCertsExcepcion(String error, String ruta){
        super(ruta + "LectorCertsExcepcion : "+ error);
    }

    public LectorCertsExcepcion(String error, String ruta, Throwable cause){
        // A null cause throws NullPointerException here, since its message is read first.
        super(ruta + "LectorCertsExcepcion : "+ error +"\n"+ cause.getLocalizedMessage(), cause);
    }

    public LectorCertsExcepcion(String error, Throwable cause)
    {
        super( "LectorCertsExcepcion : "+ error + "\n"+ cause.getLocalizedMessage(), cause);
    }
}
