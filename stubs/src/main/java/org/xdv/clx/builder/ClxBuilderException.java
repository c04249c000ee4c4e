package org.xdv.clx.builder;

/**
 * Stand-in for the CLX constraint validator library: a CLX file could not be built.
 */
public class ClxBuilderException extends Exception {

    private static final long serialVersionUID = 1L;

    public ClxBuilderException(String message) {
        super(message);
    }
}
