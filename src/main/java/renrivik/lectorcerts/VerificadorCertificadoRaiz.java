/*
 * Checks that a certificate chains to a root by splitting the given set into self-issued
 * certificates, used as trust anchors, and the rest, offered as intermediates through a Collection
 * CertStore. It then asks the PKIX CertPathBuilder for a path from the target to an anchor, with
 * revocation checking turned off. Any builder or parameter failure becomes
 * VerificadorCertificadoRaizExcepcion.
 */
package renrivik.lectorcerts;

import renrivik.lectorcerts.excepcion.VerificadorCertificadoRaizExcepcion;

import java.security.GeneralSecurityException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

public class VerificadorCertificadoRaiz {

    /**
     * Construye la ruta de certificación del certificado hasta uno de los
     * certificados autofirmados del conjunto; los demás sirven de intermedios.
     * @return resultado de la ruta construida.
     * @throws VerificadorCertificadoRaizExcepcion si no se encuentra la ruta.
     */
    public static PKIXCertPathBuilderResult verificaCertificado(X509Certificate certificado, Set<X509Certificate> certificados) throws VerificadorCertificadoRaizExcepcion {
        Set<TrustAnchor> anclas = new HashSet<TrustAnchor>();
        Set<X509Certificate> intermedios = new HashSet<X509Certificate>();
        for (X509Certificate cert : certificados) {
            // A certificate counts as a root only by name equality of subject and issuer; its
            // signature is not checked at this point.
            if (cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                // The null argument means no name constraints on the anchor.
                anclas.add(new TrustAnchor(cert, null));
            } else {
                intermedios.add(cert);
            }
        }
        try {
            X509CertSelector selector = new X509CertSelector();
            selector.setCertificate(certificado);
            // If the set held no self-issued certificate, anclas is empty and this constructor
            // throws InvalidAlgorithmParameterException, which the catch below turns into the
            // project exception.
            PKIXBuilderParameters parametros = new PKIXBuilderParameters(anclas, selector);
            // Without this, PKIX would try to check revocation status, which needs CRL or OCSP
            // data that is not supplied here.
            parametros.setRevocationEnabled(false);
            parametros.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(intermedios)));
            // The PKIX builder returns a PKIXCertPathBuilderResult, which exposes both the built
            // path and the anchor it reached.
            return (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(parametros);
        } catch (GeneralSecurityException gse) {
            throw new VerificadorCertificadoRaizExcepcion("El certificado no fue emitido por la autoridad certificadora.", "renrivik.lectorcerts.VerificadorCertificadoRaiz.verificaCertificado.GeneralSecurityException.", gse);
        }
    }
}
