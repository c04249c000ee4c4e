package org.xdv.clx.base;

/**
 * Stand-in for the CLX constraint validator library: a validator built from a CLX file. The
 * plug-in only caches validators; it never runs one.
 */
public class ClxValidator {
}
