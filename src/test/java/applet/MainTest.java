/*
 * Exercises the signing entry point end to end: it builds a one-page PDF, runs Main against the
 * token config with each PIN piped through standard input, then reopens the output with PdfReader
 * to check the signature's count, validity, coverage, reason, location and page.
 */
package applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Signs on the SoftHSM2 stand-in token that stubs/softhsm-token.sh makes. */
public class MainTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Replaces System.in with the newline-terminated PIN before each Main.main call, so the stream
     * must be reset for every signing run.
     */
    private AcroFields sign(String pin, String in, String out) throws Exception {
        System.setIn(new ByteArrayInputStream((pin + "\n").getBytes()));
        Main.main(new String[] {"stubs/softhsm.cfg", in, out});
        return new PdfReader(out).getAcroFields();
    }

    @Test
    public void signsPage1WithTheGivenPinAndSigningAgainKeepsTheFirstSignatureValid() throws Exception {
        // The unsigned input is a fresh one-paragraph, single-page document.
        File in = dir.newFile("in.pdf");
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(in));
        document.open();
        document.add(new Paragraph("To sign"));
        document.close();

        String once = new File(dir.getRoot(), "once.pdf").getPath();
        // Before any login: the provider stays logged in for the rest of the JVM.
        assertThrows(IOException.class, () -> sign("4321", in.getPath(), once));
        AcroFields fields = sign("1234", in.getPath(), once);
        List<?> names = fields.getSignatureNames();
        assertEquals(1, names.size());
        String name = (String) names.get(0);
        PdfPKCS7 signature = fields.verifySignature(name);
        assertTrue(signature.verify());
        assertTrue(fields.signatureCoversWholeDocument(name));
        assertEquals("How to use iText a Belgian eID", signature.getReason());
        assertEquals("Belgium", signature.getLocation());
        // The first element of getFieldPositions is the page number, so this checks the signature
        // sits on page 1.
        assertEquals(1, fields.getFieldPositions(name)[0], 0);

        // Signing the already-signed file must append a second signature without invalidating the
        // first, which the loop checks.
        fields = sign("1234", once, new File(dir.getRoot(), "twice.pdf").getPath());
        assertEquals(2, fields.getSignatureNames().size());
        for (Object each : fields.getSignatureNames()) {
            assertTrue(fields.verifySignature((String) each).verify());
        }
    }
}
