/*
 * Stand-in for the HAPI FHIR JPA server that Client talks to; it is not part of the project.
 * HAPI's own RestfulServer, served by Jetty, answers at the same URL
 * (http://localhost:8084/FHIRJPAServer/baseDstu3) and keeps Patient and DiagnosticReport in
 * memory: create under a new id, read, and update under the id in the URL.
 */
package org.belnolix.fhirclient;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.rest.annotation.Create;
import ca.uhn.fhir.rest.annotation.IdParam;
import ca.uhn.fhir.rest.annotation.Read;
import ca.uhn.fhir.rest.annotation.ResourceParam;
import ca.uhn.fhir.rest.annotation.Update;
import ca.uhn.fhir.rest.api.MethodOutcome;
import ca.uhn.fhir.rest.server.IResourceProvider;
import ca.uhn.fhir.rest.server.RestfulServer;
import ca.uhn.fhir.rest.server.exceptions.ResourceNotFoundException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.hl7.fhir.dstu3.model.DiagnosticReport;
import org.hl7.fhir.dstu3.model.IdType;
import org.hl7.fhir.dstu3.model.Patient;
import org.hl7.fhir.dstu3.model.Resource;

public class ServidorFhir {

    private static final AtomicLong proximoId = new AtomicLong(1);

    public static class Armazem<T extends Resource> implements IResourceProvider {

        private final Class<T> tipo;
        private final Map<String, T> recursos = new HashMap<>();

        public Armazem(Class<T> tipo) {
            this.tipo = tipo;
        }

        @Override
        public Class<T> getResourceType() {
            return tipo;
        }

        @Create
        public MethodOutcome create(@ResourceParam T recurso) {
            return guardar(String.valueOf(proximoId.getAndIncrement()), recurso);
        }

        @Update
        public MethodOutcome update(@IdParam IdType id, @ResourceParam T recurso) {
            return guardar(id.getIdPart(), recurso);
        }

        @Read
        public synchronized T read(@IdParam IdType id) {
            T recurso = recursos.get(id.getIdPart());
            if (recurso == null) {
                throw new ResourceNotFoundException(id);
            }
            return recurso;
        }

        /**
         * Resources are kept only in memory and get no version id, unlike the HAPI JPA server,
         * which stores them in a database with version history.
         */
        private synchronized MethodOutcome guardar(String id, T recurso) {
            recurso.setId(new IdType(recurso.fhirType(), id));
            recursos.put(id, recurso);
            return new MethodOutcome(recurso.getIdElement());
        }
    }

    public static void main(String[] args) throws Exception {
        RestfulServer fhir = new RestfulServer(FhirContext.forDstu3());
        fhir.setResourceProviders(new Armazem<>(Patient.class), new Armazem<>(DiagnosticReport.class));
        ServletContextHandler contexto = new ServletContextHandler();
        contexto.setContextPath("/FHIRJPAServer");
        contexto.addServlet(new ServletHolder(fhir), "/baseDstu3/*");
        Server servidor = new Server(8084);
        servidor.setHandler(contexto);
        servidor.start();
    }

}
