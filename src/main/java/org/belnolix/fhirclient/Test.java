/*
 * Runs a fixed series of reads on report 10005 through one shared Client and prints its two
 * calcium values, its subject patient id, and that patient's id and family name.
 */
package org.belnolix.fhirclient;

public class Test {

    private final static Client client = new Client();
    
    public static void main(String[] args) {
        
        System.out.println("Começando...");
        
        int calc_pdi = client.readCalcioPDI("10005");
        System.out.println("calc_pdi: " + calc_pdi);
        int calc_pln = client.readCalcioPLN("10005");
        System.out.println("calc_pln: " + calc_pln);
        System.out.println("Id paciente: " + client.readPatientDR("10005"));
        // The result of readPatientDR is passed to readPatient, so the report is fetched again
        // before the patient read.
        System.out.println(client.readPatient(client.readPatientDR("10005")));
        
        System.out.println("Terminando...");
        
    }
    
}
