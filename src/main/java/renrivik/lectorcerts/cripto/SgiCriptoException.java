package renrivik.lectorcerts.cripto;

/**
 * clase que indica las excepciones al realizar las operaciones que crea la
 * infraestructura criptografica para cada codigo de error se debe definir una
 * restrincion
 *
 *
 */
public class SgiCriptoException extends Exception
{

    /**
     * Stays 0 until the constructor stores the caller's code; read it back with getError.
     */
    private int error = 0;

    /**
     * Exception generada por errores en el manejo de certificados
     *
     * @param mensaje la contiene el identificador y su nombre
     * @param codigo identificador del error
     */
    public SgiCriptoException(String mensaje, int codigo)
    {
        super(mensaje);
        error = codigo;
    }



    /**
     * metodo que devuelve el mensaje del error
     *
     * @return el string con el mensaje
     */
    public String getMensaje()
    {
        // getMensaje only forwards to getMessage, so both always return the same text.
        return getMessage();
    }

    /**
     * metodo que devuelve el cogido del error
     *
     * @return el identificador del error
     */
    public int getError()
    {
        return error;
    }
}
