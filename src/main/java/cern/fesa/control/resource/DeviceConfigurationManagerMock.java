/*
 * Answers device configuration queries from fixed constant names without any real lookup. Only the
 * accelerator and zone queries look at their argument. Each returns a new sorted set that is empty
 * unless the argument equals the matching constant. The timing domain, timing field and FEC name
 * queries return null.
 */
package cern.fesa.control.resource;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Mock version of the device configuration manager. Useful for testing purposes. 
 */
public class DeviceConfigurationManagerMock implements DeviceConfigurationManager {
  /**
   * These constants are both the only inputs the filtering methods recognise and the values they
   * return.
   */
  private static final String TIMING_NETWORK = "TIMING_NETWORK";
  private static final String TIMING_DOMAIN = "TIMING_DOMAIN";
  private static final String ACCELERATOR = "ACCELERATOR";
  private static final String ACCELERATOR_ZONE = "ACCELERATOR_ZONE";

  /*
   * (non-Javadoc)
   * 
   * @see cern.fesa.control.resource.DeviceConfigurationManager#getFecTimingNetwork(java.lang.String)
   */
  @Override
  public String getFecTimingNetwork(String fecName) {
    // Every FEC name, including null, yields the same network name.
    return TIMING_NETWORK;
  }

  /*
   * (non-Javadoc)
   * 
   * @see cern.fesa.control.resource.DeviceConfigurationManager#getAccelerators(java.lang.String)
   */
  @Override
  public SortedSet<String> getAccelerators(String timingDomain) {
    SortedSet<String> accelerators = new TreeSet<String>();
    // The null check comes first, so a null domain gives an empty set instead of failing;
    // "TIMING_DOMAIN" gives {"ACCELERATOR"}, and any other value gives {}.
    if (null != timingDomain && timingDomain.equals(TIMING_DOMAIN)) {
      accelerators.add(ACCELERATOR);
    }
    return accelerators;
  }

  /*
   * (non-Javadoc)
   * 
   * @see cern.fesa.control.resource.DeviceConfigurationManager#getAcceleratorZones(java.lang.String)
   */
  @Override
  public SortedSet<String> getAcceleratorZones(String accelerator) {
    SortedSet<String> acceleratorZones = new TreeSet<String>();
    // Only "ACCELERATOR" yields the single zone "ACCELERATOR_ZONE"; null or any other name gives
    // an empty set.
    if (null != accelerator && accelerator.equals(ACCELERATOR)) {
      acceleratorZones.add(ACCELERATOR_ZONE);
    }
    return acceleratorZones;
  }

  /*
   * (non-Javadoc)
   * 
   * @see cern.fesa.control.resource.DeviceConfigurationManager#getAcceleratorZones(java.lang.String,
   * java.lang.String)
   */
  @Override
  public SortedSet<String> getAcceleratorZones(String accelerator, String timingDomain) {
    // The timing domain is ignored, so the zones depend on the accelerator alone.
    return getAcceleratorZones(accelerator);
  }

  /*
   * (non-Javadoc)
   * 
   * @see cern.fesa.control.resource.DeviceConfigurationManager#getTimingDomain(java.lang.String)
   */
  @Override
  public String getTimingDomain(String accelerator) {
    // Every accelerator is reported as having no timing domain.
    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see cern.fesa.control.resource.DeviceConfigurationManager#getTimingDomains(java.lang.String)
   */
  @Override
  public SortedSet<String> getTimingDomains(String accelerator) {
    // Null is returned for every input, so callers get no domains even for a valid accelerator.
    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see cern.fesa.control.resource.DeviceConfigurationManager#getTimingFields(java.lang.String)
   */
  @Override
  public SortedSet<String> getTimingFields(String timingDomain) {
    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see cern.fesa.control.resource.DeviceConfigurationManager#getFecNames()
   */
  @Override
  public List<String> getFecNames() {
    // Callers get null rather than an empty list and must check for it before iterating.
    return null;
  }
}
