/*
 * Declares a public class that holds no fields, constructors or methods.
 */
package cern.fesa.control.instantiation;

public class LabInstantiationDefinition {
}
