package cern.fesa.control.resource;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.AcceleratorZones;
import cern.fesa.model.xml.Accelerators;
import cern.fesa.model.xml.TimingConfiguration;
import cern.fesa.model.xml.TimingConfigurationWhiteRabbitBasedTiming;
import cern.fesa.model.xml.TimingConfigurationWhiteRabbitBasedTimingV1;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * A configuration holder that contains relevant information to configure a lab device.
 */
public class LabDeviceConfigurationManager implements DeviceConfigurationManager, InitializingBean
{

   /** The logger. */
   private static final Logger LOGGER = LoggerFactory.getLogger(LabDeviceConfigurationManager.class);

   /** The resource locator. */
   private LabResourceLocator resourceLocator;

   /** The file name of the timing configuration. */
   private static final String TIMING_CONF_FILE = "TimingConfiguration.xml";
   /** The file name of the WR based timing configuration V1. */
   private static final String TIMING_CONF_WHITE_RABBIT_FILE_V1 = "TimingConfigurationWR_V1.xml";
   /** The file name of the WR based timing configuration. */
   private static final String TIMING_CONF_WHITE_RABBIT_FILE = "TimingConfigurationWR.xml";

   
   private static final String HASH_TAG = "#";
   private static final String NONE_TAG = "NONE";

   /** The XML element for accelerators. */
   private Accelerators accelerators;

   /** The XML element for accelerator zones. */
   private AcceleratorZones acceleratorZones;

   /** The XML element for timing config. */
   private TimingConfiguration timingConfiguration;
   
   /** The XML element for WR based timing config. */
   private TimingConfigurationWhiteRabbitBasedTiming timingConfigurationWR;
   
   /** The XML element for WR based timing config V1. */
   private TimingConfigurationWhiteRabbitBasedTimingV1 timingConfigurationWR_V1;

   /**
    * Sets the resource locator.
    * 
    * @param resourceLocator the resourceLocator to set
    */
   public void setResourceLocator(final LabResourceLocator resourceLocator)
   {
      this.resourceLocator = resourceLocator;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public SortedSet<String> getAccelerators(String timingDomain)
   {
	  LOGGER.trace("Selected timing domain: {}", timingDomain);
      try
      {
    	  SortedSet<String> accs = null;
    	  SortedSet<String> accswr = null;
    	  SortedSet<String> accswr1 = null;
    	  
    	  //first try old schema
    	  if(timingConfiguration != null){
    		  accs = timingConfiguration.getAccelerators(timingDomain);
    	  }
    	  
    	  //try next version of configuration file
    	  if(timingConfigurationWR != null){
    		  accswr = timingConfigurationWR.getMachines(timingDomain);
    	  }    
    	  
    	  // V1 configuration file, looked up by the part of the timing domain before the hash tag
    	  if(timingConfigurationWR_V1 != null){
    		  String[] td;
    		  // V1 domains carry a suffix after "#"; only the part before it is used for lookup.
    		  // For example, "X#code" is looked up as "X".
    		  if(timingDomain.contains(HASH_TAG)){
    			  td = timingDomain.split(HASH_TAG);
    			  if(td.length > 0){
    				  LOGGER.trace("Get accelerators for timing domain {}.", td[0]);
    				  accswr1 = timingConfigurationWR_V1.getAccelerators(td[0]);
    			  }
    		  }else if(timingDomain.isEmpty() || timingDomain.equals(NONE_TAG)){
    			  LOGGER.trace("Get accelerators for empty timing domain.");
    			  accswr1 = timingConfigurationWR_V1.getAccelerators(NONE_TAG);
    		  }
    	  }
    	  
    	  // A domain containing "#" skips the WR result, so the V1 lookup takes precedence for
    	  // coded domains.
    	  if(accswr != null && !accswr.isEmpty() && !timingDomain.contains(HASH_TAG)){    		  
    		  return accswr;
    	  }else if(accswr1!=null && !accswr1.isEmpty()){
    		  return accswr1;
    	  }else if(accs != null && !accs.isEmpty()){
    		  return accs;
    	  }else{
    		  return null;
    	  }
      }
      catch (final FesaException e)
      {
         return new TreeSet<String>();
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public SortedSet<String> getAcceleratorZones(final String acceleratorName)
   {
      try
      {
         // Without the WR file no zones are known.
         return acceleratorZones == null ? new TreeSet<String>() : acceleratorZones.getAcceleratorZoneNames(acceleratorName);
      }
      catch (final FesaException e)
      {
         return new TreeSet<String>();
      }
   }

   /**
    * Zones are only read from the V1 file, and only for domains containing "#". Every other case,
    * a V1 file that was not read among them, returns an empty set, as does a FesaException.
    */
   public SortedSet<String> getAcceleratorZones(final String acceleratorName, final String timingDomain)
   {
	   try{
		   String[] td;
		   if(timingConfigurationWR_V1 != null && timingDomain.contains(HASH_TAG)){
			  td = timingDomain.split(HASH_TAG);
			  if(td.length > 0){
				  LOGGER.trace("Get accelerators for timing domain {}.", td[0]);
				  return timingConfigurationWR_V1.getZonesPerAccelerator(acceleratorName, td[0]);
			  }
		   }
	   } catch (final FesaException e){
		   return new TreeSet<String>();
	   }
	   return new TreeSet<String>();
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public String getFecTimingNetwork(final String fecName)
   {
      return "";
   }

   @Override
   public void afterPropertiesSet() throws Exception
   {
	  // Each file is loaded in its own try block, so one missing or broken file leaves only its
	  // own field null and never stops the others. The zones come from the same WR file as
	  // timingConfigurationWR.
	  try {
		  final File confFile = resourceLocator.getTimingConfigWRResource(TIMING_CONF_WHITE_RABBIT_FILE);
		  if (confFile.exists())
		  {
			  acceleratorZones = new AcceleratorZones(XmlUtils.buildDocument(confFile));
		  }else{
			  LOGGER.trace("Could not read accelerator zones from WR based timing configuration file: {}");
		  }
	  }catch(Exception e){
		  LOGGER.error("Could not read accelerator zones from WR based timing configuration file: {}", e.getMessage());
	  }

	  try {
		  final File confFile = resourceLocator.getConfigurationResource(TIMING_CONF_FILE);
		  if (confFile.exists())
		  {
			  timingConfiguration = new TimingConfiguration(XmlUtils.buildDocument(confFile));
		  }else{
			  LOGGER.trace("Could not read timing configuration file: {}");
		  }
	  }catch(Exception e){
		  LOGGER.error("Could not read timing configuration file: {}", e.getMessage());
	  }
	  
      try {
    	  final File confFile = resourceLocator.getTimingConfigWRResource(TIMING_CONF_WHITE_RABBIT_FILE);
    	  if (confFile.exists())
    	  {
    		  timingConfigurationWR = new TimingConfigurationWhiteRabbitBasedTiming(XmlUtils.buildDocument(confFile));
    	  }else{
    		  LOGGER.trace("Could not read WR based timing configuration file: {}");
    	  }
      }catch(Exception e){
    	  LOGGER.error("Could not read WR based timing configuration file: {}", e.getMessage());
      }
    	  
      try {
    	  final File confFile = resourceLocator.getTimingConfigWRResource(TIMING_CONF_WHITE_RABBIT_FILE_V1);
    	  if (confFile.exists())
    	  {
    		  timingConfigurationWR_V1 = new TimingConfigurationWhiteRabbitBasedTimingV1(XmlUtils.buildDocument(confFile));
    	  }else{
    		  LOGGER.trace("Could not read WR based timing configuration file V1: {}", confFile.getAbsolutePath());
    	  }
      }catch(Exception e){
    	  LOGGER.error("Could not read WR based timing configuration file V1: {}", e.getMessage());
      }   
   }

   /**
    * Returns null when the accelerators file has not been read, or cannot be read or processed.
    */
   @Override
   public String getTimingDomain(String accelerator)
   {
      if (accelerators == null)
      {
         return null;
      }
      try
      {
         return accelerators.getTimingDomain(accelerator);
      }
      catch (final FesaException e)
      {
         LOGGER.error("Error reading or processing accelerators file", e);
         return null;
      }
   }

   @Override
   public List<String> getFecNames()
   {
      return null;
   }

   /**
    * Depends on the V1 file; returns null when it was not read, and on a FesaException.
    */
   @Override
   public SortedSet<String> getTimingDomains(String accelerator)
   {
      if (timingConfigurationWR_V1 == null)
      {
         return null;
      }
      try
      {
    	  return timingConfigurationWR_V1.getTimingDomainsInclCode(accelerator);
      }
      catch (final FesaException e)
      {
    	  LOGGER.error("Error reading or processing WR based timing configuration file V1 {}", e);
    	  return null;
      }
   }

   @Override
   public SortedSet<String> getTimingFields(String timingDomain)
   {
      return null;
   }
}
