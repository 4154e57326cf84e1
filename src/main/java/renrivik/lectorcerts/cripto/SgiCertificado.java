package renrivik.lectorcerts.cripto;

/**
 * Holds no state; the only constructor takes no arguments and does nothing.
 */
public class SgiCertificado
{
    public SgiCertificado()
    {
        
    }
}
