/*
 * Sample Jersey resource at guice-inject/test that returns a JSON model built by a field-injected
 * service.
 */
package com.obnero.aws.runtime.local.sample;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/guice-inject")
public class SampleResource {

    @Inject
    private BaseTestService testService;

    @GET
    @Path("test")
    @Produces(MediaType.APPLICATION_JSON)
    public TestModel test() {
        // Always asks for id 22.
        return testService.getModel(22);
    }

    public interface BaseTestService {
        TestModel getModel(int id);
    }

    /**
     * Bound to BaseTestService by SampleGuiceModule.
     */
    public static class TestService implements BaseTestService {
        @Override
        public TestModel getModel(int id) {
            // Ignores the id argument and always returns a model with id 22, so the response is
            // {"id":22}.
            return new TestModel(22);
        }
    }

    public static class TestModel {
        private int id;

        TestModel(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }
    }
}
