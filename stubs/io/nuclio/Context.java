// Stand-in for the Nuclio Java SDK, which no registry here serves.
package io.nuclio;

public interface Context {
}
