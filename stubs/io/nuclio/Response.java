// Stand-in for the Nuclio Java SDK, which no registry here serves.
package io.nuclio;

public class Response {
    private String body;

    public Response setBody(String body) {
        this.body = body;
        return this;
    }

    public String getBody() {
        return body;
    }
}
