package org.belnolix.fhirclient;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.rest.client.IGenericClient;
import ca.uhn.fhir.rest.server.exceptions.ResourceNotFoundException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Date;

import org.hl7.fhir.dstu3.model.DateType;
import org.hl7.fhir.dstu3.model.DiagnosticReport;
import org.hl7.fhir.dstu3.model.Patient;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class ClientTest {

    private static IGenericClient fhir;
    private static Client client;
    private static String paciente;
    private static String laudo;

    @BeforeClass
    public static void iniciar() throws Exception {
        // main returns once Jetty has started, and the server keeps running for the rest of the
        // JVM; its port and path must match the URL below.
        ServidorFhir.main(new String[0]);
        fhir = FhirContext.forDstu3().newRestfulGenericClient("http://localhost:8084/FHIRJPAServer/baseDstu3");
        client = new Client();
        paciente = id(saida(() -> client.insertPatient(3)));
        laudo = id(saida(() -> client.insertDiagnosticReport(paciente, 9, 11)));
    }

    private static String saida(Runnable acao) {
        PrintStream original = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Auto-flush makes the printed text reach the buffer, and the finally block restores the
        // real stream even if the action throws.
        System.setOut(new PrintStream(bytes, true));
        try {
            acao.run();
        } finally {
            System.setOut(original);
        }
        // trim drops the trailing line break, so "…/Patient/7\n" becomes "…/Patient/7" and id()
        // yields "7" rather than "7\n".
        return bytes.toString().trim();
    }

    // O id completo impresso termina em /<tipo>/<id>
    private static String id(String impresso) {
        // With no slash, lastIndexOf gives -1 and the whole string is returned.
        return impresso.substring(impresso.lastIndexOf('/') + 1);
    }

    @Test
    public void insertPatientEReadPatient() {
        String id = id(saida(() -> client.insertPatient(6)));
        assertEquals("Paciente " + id + " - Teste6", client.readPatient(id));
        Patient pat = fhir.read().resource(Patient.class).withId(id).execute();
        assertEquals("2001-12-08", pat.getBirthDateElement().getValueAsString());
    }

    @Test
    public void insertPatientForaDe1a6CriaPacienteAtivoSemDados() {
        String id = id(saida(() -> client.insertPatient(9)));
        Patient pat = fhir.read().resource(Patient.class).withId(id).execute();
        assertTrue(pat.getActive());
        assertFalse(pat.hasName() || pat.hasAddress() || pat.hasIdentifier() || pat.hasGender());
        // For an argument outside 1 to 6, the birth date matches today's date at day precision.
        assertEquals(new DateType(new Date()).getValueAsString(), pat.getBirthDateElement().getValueAsString());
    }

    @Test
    public void laudoComDuasObservacoes() {
        assertEquals(9, client.readCalcioPDI(laudo));
        assertEquals(11, client.readCalcioPLN(laudo));
        assertEquals(paciente, client.readPatientDR(laudo));
        String json = client.readDiagnosticReport(laudo);
        assertTrue(json.contains("\"reference\": \"Patient/" + paciente + "\""));
        assertTrue(json.contains("\"comment\": \"Valor de cálcio extraído via PLN\""));
    }

    @Test
    public void programaTesteLeLaudo10005() {
        DiagnosticReport rel = fhir.read().resource(DiagnosticReport.class).withId(laudo).execute();
        // The update stores the same report under id 10005, so Test.main sees the values 9 and 11
        // and the shared patient.
        rel.setId("10005");
        fhir.update().resource(rel).execute();
        String impresso = saida(() -> org.belnolix.fhirclient.Test.main(new String[0]));
        // \R matches both \n and \r\n, so the comparison does not depend on the platform's line
        // separator.
        assertEquals(Arrays.asList("Começando...", "calc_pdi: 9", "calc_pln: 11", "Id paciente: " + paciente,
                "Paciente " + paciente + " - Teste3", "Terminando..."), Arrays.asList(impresso.split("\\R")));
    }

    @Test
    public void leituraDeIdInexistente() {
        // The id must not exist on the server; the stub answers an unknown id with
        // ResourceNotFoundException, which surfaces through Client.
        assertThrows(ResourceNotFoundException.class, () -> client.readPatient("999999"));
    }

}
