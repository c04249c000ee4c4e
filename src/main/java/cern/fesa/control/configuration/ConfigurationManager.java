package cern.fesa.control.configuration;

/**
 * Gives the lab's configuration choices.
 */
public interface ConfigurationManager {

    /**
     * @return true when the lab implements subsets of properties
     */
    boolean getSubsetImplementation();
}
