/*
 * Signs a PDF with a private key and certificate read from a PKCS#11 token through the SunPKCS11
 * provider. The three positional arguments name the provider config file, the input PDF and the
 * output PDF, and each falls back to a default path when absent. The provider must be registered
 * before the keystore is requested, and the token is opened with a PIN before the key and
 * certificate are read under one fixed alias.
 */
package applet;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Console;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class Main {

public static void main(String[] args) throws DocumentException, KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {

        // Cartao Cidadao
        String pkcs11config = "name = Cartao_Cidadao" +
            "library = /usr/local/lib/libpteidpkcs11.so";
        byte[] pkcs11configBytes = pkcs11config.getBytes();
        ByteArrayInputStream confStream = new ByteArrayInputStream(pkcs11configBytes);
        // The provider is configured from the file, not from the stream above
        String pkcs11ConfigFile = args.length > 0 ? args[0] : "/home/jdoe/public_html/work/dbdocfiles/pteidligj_test/configuration_cc_pkcs11.cfg";

        Provider pkcs11Provider;
        // configure returns a provider instance bound to the token that the config file describes.
        pkcs11Provider = Security.getProvider("SunPKCS11").configure(pkcs11ConfigFile);
        Security.addProvider(pkcs11Provider);

        // The PIN is asked for at run time; without a console it is read as a line from standard input.
        Console console = System.console();
        char pin[] = console != null ? console.readPassword("PIN: ")
            : new BufferedReader(new InputStreamReader(System.in)).readLine().toCharArray();
        KeyStore ks;
        // The "PKCS11" type is looked up among registered providers, so without the addProvider
        // call above this throws KeyStoreException.
        ks = KeyStore.getInstance("PKCS11");
            // The token itself is the store, so no input stream is given and the PIN serves as the
            // login.
            ks.load(null, pin);
        // setCrypto expects a chain; this one holds only the signer certificate.
        Certificate cert[] = new Certificate[1];

        cert[0] = (X509Certificate) ks.getCertificate("CITIZEN SIGNATURE CERTIFICATE");
        System.out.println(cert[0] );
        // No key password is passed because the PIN login above already unlocks the token's keys.
        PrivateKey privateKey = (PrivateKey) ks.getKey("CITIZEN SIGNATURE CERTIFICATE", null);
        System.out.println(privateKey );
        PdfReader reader = new PdfReader(args.length > 1 ? args[1] : "/home/jdoe/Desktop/Manning-iText in Action.pdf");
        String out = args.length > 2 ? args[2] : "/home/jdoe/Desktop/assinado2x.pdf";
        FileOutputStream fout = new FileOutputStream(out);
        // On failure the stream is closed and the unfinished output file removed.
        try (fout) {
        System.out.println(reader);
        System.out.println(fout);

        // Append mode keeps existing signatures valid
        PdfStamper stp = PdfStamper.createSignature(reader, fout, '\0',null,true);
        System.out.println(stp);

        PdfSignatureAppearance sap = stp.getSignatureAppearance();
        System.out.println(sap);

        sap.setCrypto(privateKey, cert, null, PdfSignatureAppearance.SELF_SIGNED);
     	sap.setReason("How to use iText a Belgian eID");
     	sap.setLocation("Belgium");
     	// Coordinates are PDF units from the lower-left corner, giving a 100 by 100 box on page 1;
     	// a null field name lets iText choose one.
     	sap.setVisibleSignature(new Rectangle(100, 100, 200, 200), 1, null);
     	// The signature is computed and written when the stamper closes.
     	stp.close();
        } catch (Exception e) {
            // The resource is already closed before this catch runs, so the output file can be
            // deleted.
            new File(out).delete();
            throw e;
        }
    }

}
