import renrivik.lectorcerts.LectorCerts;

public class Principal {

    public static void main(String[] args) {
        String file = "C:\\Users\\usuario\\Documents\\FIEL\\FIEL\\aaa010101aaa.cer";
        String filekey="C:\\Users\\usuario\\Documents\\FIEL\\FIEL\\AAA010101AAA_0000000000.key";

        
        LectorCerts cert = new LectorCerts(file, filekey, "CONTRASENA");

        System.out.println(cert.getNumeroSerie());
        System.out.println(cert.getVigencia());
        System.out.println("tipo cert:"+cert.isCSD());
        System.out.println(cert.isVigente());
        System.out.println(cert.isCorrectPassword());
        System.out.println(cert.correspondenClaves());
        System.out.println(cert.verificaRFC("ARFSSSRASDF"));
    }

    

}
