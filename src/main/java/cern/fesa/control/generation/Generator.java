package cern.fesa.control.generation;

import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * A generator turns one source file into output files under an output directory. Implementations
 * are built by GeneratorFactory from one element of the generator configuration and run in list
 * order within a phase.
 */
public interface Generator {
   /**
    * Generates a file
    * @param sourceFile The source file to be generated from, all - tags included
    * @param outputDirectory The location of the file to be generated
    * @param parameters String-String map of parameter-value pairs which be included in the generated fileName and handled during the generation 
    * @return A list containing the name of the generated file
    * @throws FesaException
    */
   public List<File> generate(File sourceFile, File outputDirectory, Map<String, String> parameters) throws FesaException;

   /**
    * Generates a file
    * @param sourceFile The source file to be generated from, all - tags included
    * @param outputDirectory The location of the file to be generated
    * @param parameters String-String map of parameter-value pairs which be included in the generated fileName and handled during the generation 
    * @param checkCond the document which will be checked for the override condition
    * @return A list containing the name of the generated file
    * @throws FesaException
    */
   public List<File> generate(File sourceFile, File outputDirectory, Map<String, String> parameters, Node checkCond) throws FesaException;
	   
	/**
	 * returns the pattern of the name of the file which will be generated
	 * @return
	 */
	public String getOutputFileName();

}
