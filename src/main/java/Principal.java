/*
 * Loads a certificate and private key from up to four arguments, each with a fixed fallback, and
 * prints the result of each check.
 */
import renrivik.lectorcerts.LectorCerts;
import renrivik.lectorcerts.excepcion.LectorCertsExcepcion;

public class Principal {

    public static void main(String[] args) throws LectorCertsExcepcion {
        String file = args.length > 0 ? args[0] : "C:\\Users\\usuario\\Documents\\FIEL\\FIEL\\aaa010101aaa.cer";
        String filekey=args.length > 1 ? args[1] : "C:\\Users\\usuario\\Documents\\FIEL\\FIEL\\AAA010101AAA_0000000000.key";

        
        LectorCerts cert = new LectorCerts(file, filekey, args.length > 2 ? args[2] : "CONTRASENA");

        System.out.println(cert.getNumeroSerie());
        System.out.println(cert.getVigencia());
        System.out.println("tipo cert:"+cert.isCSD());
        System.out.println(cert.isVigente());
        // Must run before correspondenClaves, because it loads the key file into the reader;
        // without it the key match below reports false.
        System.out.println(cert.isCorrectPassword());
        System.out.println(cert.correspondenClaves());
        System.out.println(cert.verificaRFC(args.length > 3 ? args[3] : "ARFSSSRASDF"));
    }

    

}
