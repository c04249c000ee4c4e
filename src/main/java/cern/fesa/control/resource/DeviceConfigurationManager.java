package cern.fesa.control.resource;

import java.util.List;
import java.util.SortedSet;

/**
 * Interface to get device configuration informations.
 */
public interface DeviceConfigurationManager {
    /**
     * Returns the network used my the timing receiver card of the specified FEC
     * 
     * @param fecName
     *            the name of the fec
     * @return the name of the network
     */
    public String getFecTimingNetwork(String fecName);

    /**
     * Returns the list of available accelerator in the optional timing domain
     * 
     * @param timingDomain
     *            the timingDomain
     * @return a list of accelerators (empty if no accelerator was found)
     */
    public SortedSet<String> getAccelerators(String timingDomain);

    /**
     * Returns all accelerator zones for the specified accelerator
     * 
     * @param accelerator
     *            the accelerator name
     * @return the list of zones
     */
    public SortedSet<String> getAcceleratorZones(String accelerator);

    /**
     * Returns the list of accelerator zones for the specified accelerator which
     * belongs to the given timing domain
     * 
     * @param accelerator
     *            the accelerator name
     * @param timingDomain
     *            the timing domain
     * 
     * @return the list of zones
     */
    public SortedSet<String> getAcceleratorZones(String accelerator, String timingDomain);

    /**
     * Returns the timing domain associated to the accelerator
     * 
     * @param accelerator
     *            the accelerator's name
     * @return the timing domain name or null if not found
     */
    public String getTimingDomain(String accelerator);

    /**
     * Return all timing domains, or only for the given accelerator
     * 
     * @param accelerator
     *            , <tt>optional</tt> parameter
     * @return the list of timing domains, or null if <tt>accelerator</tt> is
     *         invalid
     */
    public SortedSet<String> getTimingDomains(String accelerator);

    /**
     * Returns the list of timing fields
     * 
     * @param timingDomain
     *            , <tt>optional</tt> parameter
     * @return the list of fields or null if <tt>timingDomain</tt> is invalid
     */
    public SortedSet<String> getTimingFields(String timingDomain);

    /**
     * Return list of FEC names
     * 
     * @return list of FEC names
     */
    public List<String> getFecNames();
}
