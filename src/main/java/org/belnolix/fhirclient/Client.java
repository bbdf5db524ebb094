/*
 * Wraps a HAPI FHIR DSTU3 generic REST client that creates and reads Patient and DiagnosticReport
 * resources on one fixed server. Patients are built from six hard-coded profiles chosen by an
 * index. Reports point to a patient id and carry two Observations that hold integer calcium
 * values. Each read method fetches a report by id and returns its JSON, its subject patient, or
 * one of its contained Observations by position, so these methods depend on the order in which
 * insertDiagnosticReport adds the two results. All methods share the single context and client
 * built in the constructor.
 */
package org.belnolix.fhirclient;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.rest.api.MethodOutcome;
import ca.uhn.fhir.rest.client.IGenericClient;

import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.hl7.fhir.dstu3.model.Address;
import org.hl7.fhir.dstu3.model.DateTimeType;
import org.hl7.fhir.dstu3.model.DiagnosticReport;
import org.hl7.fhir.dstu3.model.Enumerations;
import org.hl7.fhir.dstu3.model.HumanName;
import org.hl7.fhir.dstu3.model.Meta;
import org.hl7.fhir.dstu3.model.Narrative;
import org.hl7.fhir.dstu3.model.Observation;
import org.hl7.fhir.dstu3.model.Patient;
import org.hl7.fhir.dstu3.model.Quantity;
import org.hl7.fhir.dstu3.model.Reference;
import org.hl7.fhir.exceptions.FHIRException;

public class Client {
    
    /**
     * The DSTU3 context builds the REST client here, and readDiagnosticReport also uses it to
     * build a JSON parser.
     */
    private final FhirContext ctx = FhirContext.forDstu3();
    private final IGenericClient client;
    private final String serverBaseUrl;
    
    public Client() {        
        // Every request goes to this base URL, and the generic client adds the resource type and
        // id to it.
        serverBaseUrl = "http://localhost:8084/FHIRJPAServer/baseDstu3";
        client = ctx.newRestfulGenericClient(serverBaseUrl);
    }
    
    /**
     * Creates one Patient on the server from the profile chosen by ind (1 to 6) and prints the id
     * the server reports. Any other value matches no case, so a patient is still created and
     * marked active, but with no identifier, an empty name and address, and today's date as its
     * birth date.
     */
    public void insertPatient(int ind) {

        // Starts at the current date and time; set(year, month, day) below replaces only the date
        // fields, so the time of day is kept.
        Calendar nascimento = Calendar.getInstance();
        Patient pat = new Patient(); // Cria paciente
        HumanName nome = new HumanName();
        Address endereco = new Address();

        switch (ind) {
            case 1:                
                pat.addIdentifier().setSystem("urn:mrns").setValue("1");
                nome.setFamily("Teste1").addGiven("Primeiro").addGiven("de");
                pat.setGender(Enumerations.AdministrativeGender.MALE);
                // Calendar months are zero-based, so (1981, 5, 6) gives 6 June 1981; the same
                // offset applies in every case.
                nascimento.set(1981, 5, 6);
                endereco.setUse(Address.AddressUse.HOME);
                endereco.addLine("Rua de Teste, número 1");
                endereco.setCity("Novo Hamburgo");
                endereco.setState("RS");
                break;
            case 2:
                pat.addIdentifier().setSystem("urn:mrns").setValue("2");
                nome.setFamily("Teste2").addGiven("Segundo").addGiven("de");
                pat.setGender(Enumerations.AdministrativeGender.MALE);
                nascimento.set(1972, 6, 26);
                endereco.setUse(Address.AddressUse.HOME);
                endereco.addLine("Rua Tentativa, número 2");
                endereco.setCity("São Leopoldo");
                endereco.setState("RS");
                break;
            case 3:
                pat.addIdentifier().setSystem("urn:mrns").setValue("3");
                nome.setFamily("Teste3").addGiven("Terceiro").addGiven("de");
                pat.setGender(Enumerations.AdministrativeGender.FEMALE);
                nascimento.set(1988, 7, 30);
                endereco.setUse(Address.AddressUse.HOME);
                endereco.addLine("Rua Experimento, número 3");
                endereco.setCity("Porto Alegre");
                endereco.setState("RS");
                break;
            case 4:
                pat.addIdentifier().setSystem("urn:mrns").setValue("4");
                nome.setFamily("Teste4").addGiven("Quarto").addGiven("de");
                pat.setGender(Enumerations.AdministrativeGender.FEMALE);
                nascimento.set(1979, 9, 26);
                endereco.setUse(Address.AddressUse.HOME);
                endereco.addLine("Rua Validação, número 4");
                endereco.setCity("Campo Bom");
                endereco.setState("RS");
                break;
            case 5:
                pat.addIdentifier().setSystem("urn:mrns").setValue("5");
                nome.setFamily("Teste5").addGiven("Quinto").addGiven("de");
                pat.setGender(Enumerations.AdministrativeGender.MALE);
                nascimento.set(1966, 2, 1);
                endereco.setUse(Address.AddressUse.HOME);
                endereco.addLine("Rua Verificação, número 5");
                endereco.setCity("Estância Velha");
                endereco.setState("RS");
                break;
            case 6:
                pat.addIdentifier().setSystem("urn:mrns").setValue("6");
                nome.setFamily("Teste6").addGiven("Sexto").addGiven("de");
                pat.setGender(Enumerations.AdministrativeGender.MALE);
                nascimento.set(2001, 11, 8);
                endereco.setUse(Address.AddressUse.HOME);
                endereco.addLine("Rua do Protótipo, número 6");
                endereco.setCity("Ivoti");
                endereco.setState("RS");
                break;
        }

        // These steps run for every ind and attach the name and address that the switch filled in.
        pat.setActive(true);
        pat.addName(nome);
        pat.setBirthDate(nascimento.getTime());
        pat.addAddress(endereco);

        // Sends a create request and takes the id value from the outcome the server returns.
        MethodOutcome outcome = client.create().resource(pat).execute();
        String id = outcome.getId().getValue();
        System.out.println("Paciente criado: " + id); // Printando o resultado p/conferir
    
    }
    
    /**
     * Reads the Patient with the given id and returns its logical id with the family name of its
     * first name entry; a patient with no names makes get(0) throw.
     */
    public String readPatient(String id) {
        
        Patient pat = client.read().resource(Patient.class).withId(id).execute();
        return "Paciente " + pat.getIdElement().getIdPart() + " - " + pat.getName().get(0).getFamily();
    
    }
    
    /**
     * Creates a partial DiagnosticReport for patient id paciente, stamped with the current time,
     * that holds calc_PDI and calc_PLN as Observation quantities. The PDI result is added before
     * the PLN result, and readCalcioPDI and readCalcioPLN read contained positions 0 and 1 based
     * on that order.
     */
    public void insertDiagnosticReport(String paciente, int calc_PDI, int calc_PLN) {
    
        DiagnosticReport relat = new DiagnosticReport();
        relat.setStatus(DiagnosticReport.DiagnosticReportStatus.PARTIAL);
        // Builds the reference string from the id; for example, paciente "7" gives "/Patient/7".
        relat.setSubject(new Reference("/Patient/"+paciente));
        relat.setEffective(DateTimeType.now());
        relat.setIssued(new Date());
        
        Narrative desc_ger = new Narrative();
        desc_ger.setStatus(Narrative.NarrativeStatus.GENERATED);
        desc_ger.setDivAsString("<div><p><b>Descrição gerada - texto do laudo legível</b></p></div>");
        relat.setText(desc_ger);
        
        // Only obs_1 receives this additional narrative; obs_2 has none.
        Narrative desc1_add = new Narrative();
        desc1_add.setStatus(Narrative.NarrativeStatus.ADDITIONAL);
        desc1_add.setDivAsString("<div><p><b>Exemplo de narrativa p/Observation</b></p></div>");
        
        Observation obs_1 = new Observation();
        obs_1.setMeta(new Meta().setLastUpdated(new Date()));
        obs_1.setComment("Valor de cálcio extraído via PDI");
        // Keeps the raw int on the object alongside the Quantity value set next.
        obs_1.setUserData("calcPDI", calc_PDI);
        obs_1.setValue(new Quantity(calc_PDI));
        obs_1.setText(desc1_add);
        
        relat.addResult(new Reference(obs_1)); // Referência ao recurso em memória, sem id no servidor
        
        Observation obs_2 = new Observation();
        obs_2.setMeta(new Meta().setLastUpdated(new Date()));
        obs_2.setComment("Valor de cálcio extraído via PLN");
        obs_2.setUserData("calcPLN", calc_PLN);
        obs_2.setValue(new Quantity(calc_PLN));
        
        // Attaches obs_2 the same way as obs_1, as a reference that holds the resource object
        // instead of a server id.
        relat.addResult().setResource(obs_2);
        
        MethodOutcome outcome = client.create().resource(relat).execute();
        String id = outcome.getId().getValue();
        System.out.println("Laudo criado: " + id); // Printando o resultado p/conferir
    
    }
    
    /**
     * Fetches a report and returns it as indented JSON, building a new parser from the shared
     * context on each call.
     */
    public String readDiagnosticReport(String id) {
     
        DiagnosticReport rel = client.read().resource(DiagnosticReport.class).withId(id).execute();
        return ctx.newJsonParser().setPrettyPrint(true).encodeResourceToString(rel);
        
    }
    
    public String readPatientDR(String id) {
        
        DiagnosticReport rel = client.read().resource(DiagnosticReport.class).withId(id).execute();
        // Uses the subject's reference string as the id to read; for reports made by
        // insertDiagnosticReport, that string has the "/Patient/<id>" form.
        Patient pat = client.read().resource(Patient.class).withId(rel.getSubject().getReference()).execute(); // Pegar o patientId desse Reference
        return pat.getIdElement().getIdPart();
        
    }
    
    /**
     * Reads a report and returns the integer part of the quantity in its first contained resource;
     * for example, 9.7 gives 9. The cast expects that resource to be an Observation.
     */
    public int readCalcioPDI(String id) {                
    
        DiagnosticReport rel = client.read().resource(DiagnosticReport.class).withId(id).execute();
        Observation obs = (Observation) rel.getContained().get(0); // Primeira observação contida no laudo
        Quantity qtd = null;
        try {
            qtd = obs.getValueQuantity();
        } catch (FHIRException ex) {
            Logger.getLogger(Client.class.getName()).log(Level.SEVERE, null, ex);
        }
        return qtd.getValue().intValue();
        
    }
    
    /**
     * Same steps as readCalcioPDI, but at contained position 1, which is the second Observation
     * added by insertDiagnosticReport.
     */
    public int readCalcioPLN(String id) {
        
        DiagnosticReport rel = client.read().resource(DiagnosticReport.class).withId(id).execute();
        Observation obs = (Observation) rel.getContained().get(1); // Segunda observação contida no laudo
        Quantity qtd = null;
        try {
            qtd = obs.getValueQuantity();
        } catch (FHIRException ex) {
            Logger.getLogger(Client.class.getName()).log(Level.SEVERE, null, ex);
        }
        return qtd.getValue().intValue();
    
    }
    
}
