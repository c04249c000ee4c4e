package org.xdv.clx.base;

import java.io.File;

import org.xdv.clx.builder.ClxBuilderException;

/**
 * Stand-in for the CLX constraint validator library: builds a validator from a CLX file.
 */
public class ClxValidatorFactory {

    public ClxValidator createValidator(File clxFile) throws ClxBuilderException {
        if (!clxFile.isFile()) {
            throw new ClxBuilderException("No CLX file " + clxFile);
        }
        return new ClxValidator();
    }
}
