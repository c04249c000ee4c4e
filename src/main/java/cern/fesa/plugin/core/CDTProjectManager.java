package cern.fesa.plugin.core;

import cern.fesa.control.build.BuildManager;
import cern.fesa.utils.process.ProcessUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.make.core.IMakeTarget;
import org.eclipse.cdt.make.core.IMakeTargetManager;
import org.eclipse.cdt.make.core.MakeCorePlugin;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Project manager for Makefile-based projects (e.g. deploy-units). 
 */
public abstract class CDTProjectManager {
    
    //---- Constants
    private static final Logger LOGGER = LoggerFactory.getLogger(CDTProjectManager.class);
    /**
     * Group 3 captures the path after "-I" or "-isystem", with optional spaces between, e.g. "-I
     * /usr/include" gives "/usr/include".
     */
    private static final String INCLUDE_PATTERN = "((-I|-isystem) *(\\S+))+";
    private static final String COMPILER = "g\\+\\+";
    private static final String MAKE_DRY = "make -n ";
    public static final String CPU = "CPU=";
    
    /**
     * Configures the provided CDT project.
     * @param project the CDT project to configure.
     * @throws CoreException core exception.
     * @throws BuildException build exception.
     */
    public static void configureCDTSettings(IProject project) throws CoreException, BuildException {
        ICProjectDescription des = CoreModel.getDefault().createProjectDescription(project, false);
        IManagedBuildInfo info = ManagedBuildManager.createBuildInfo(project);
        IProjectType projectType = ManagedBuildManager.getProjectType("cern.fesa.plugin.build.project");
        IManagedProject managedProject = ManagedBuildManager.createManagedProject(project, projectType);
        info.setManagedProject(managedProject);
        IConfiguration conf = projectType.getConfiguration("cern.fesa.plugin.build.configuration");
        String id = ManagedBuildManager.calculateChildId(conf.getId(), null);
        IConfiguration configuration = managedProject.createConfiguration(conf, id);
        des.createConfiguration("org.eclipse.cdt.managedbuilder.core.configurationDataProvider",
                configuration.getConfigurationData());
        CoreModel.getDefault().setProjectDescription(project, des);
    }

    /**
     *  function firstly run dry execution of make command to collect data about required include paths.
     *  Then it deliver obtained information to managed build. Thanks to that CDT IDE knows where header
     *  files are located.
     *  In the end the build info of the project is saved.
     * @param project the project to configure.
     */
    public static void configureIncludes(final IProject project) {
        try { 
            // 1. Perform dry run make on selected target to obtain the complete g++ invocation command.
            // 1.1 Construct make target name.
            BuildManager bManager = ServiceLocator.getService(BuildManager.class);
            final String[] cpus = bManager.getCpuList();
            final IMakeTargetManager mgr = MakeCorePlugin.getDefault().getTargetManager();
            // Only the first CPU's build target is run for the dry run; the other CPUs are used
            // later for path fallback.
            final IMakeTarget target = mgr.findTarget(project, bManager.getMakeTargetBuild() + " " + cpus[0]);
            // 1.2 Execute the make dry run command to obtain the complete g++ invocation 
            // (with all include paths in it).
            final String makeDry = MAKE_DRY + target.getBuildAttribute(IMakeTarget.BUILD_TARGET,
                    CPU + cpus[0]);
            final InputStream stream = ProcessUtils.processOutput(makeDry, project.getLocation().toFile());
            final BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            // 1.3 Read the command line that starts with the g++ compiler invocation.
            String line = reader.readLine();
            // Reads make's dry-run output line by line until the first line whose command word
            // ends in "g++", e.g. "/usr/bin/g++ -c ...".
            while (line != null && !line.matches("\\S*" + COMPILER + ".*")) { // skip lines until the compiler invocation.
                line = reader.readLine();
            } 
            // End of output with no compiler line: nothing to parse, so the project keeps its
            // current include settings.
            if (line == null) { // something went wrong, command not found.
                LOGGER.warn("Could not configure CDT project includes. Executing {} failed", makeDry);
                return;
            }

            // 2. Parse the line to extract the include paths.
            final Pattern includePattern = Pattern.compile(INCLUDE_PATTERN);
            final Matcher m = includePattern.matcher(line);
            // A set, so a path repeated on the compiler line is stored only once.
            Set<String> paths = new HashSet<>();
            /* Absolute paths that do not exist for the first CPU are retried
            * with the names of the other CPUs. */
            while (m.find()) { // Here we have the abs include paths in our build system.
                String path = m.group(3);
                File includePath = new File(path);
                if (includePath.isAbsolute()) {
                    int i = 1;
                    // A missing absolute path is retried with the first CPU's name swapped for
                    // each other CPU in turn; if none exists, the last candidate tried is still
                    // added.
                    while(!includePath.exists() && i < cpus.length) {
                        String fallbackPath = path.replace(cpus[0], cpus[i]);
                        includePath = new File(fallbackPath);
                        i++;
                    }
                    paths.add(includePath.getPath());
                } else if (path.startsWith("../")) {
                    // Drops the leading ".." of "../x/y", leaving "/x/y", which becomes
                    // "${workspace_loc:/x/y}" in quotes.
                    path = path.substring(2); // remove the leading ".." because it is by default in this path
                    paths.add("\"${workspace_loc:" + path + "}\""); 
                }
            }
            // 3. Set include paths into the CDT project.
            // 3.1 Check if build info is available, otherwise configure the project:
            if (!ManagedBuildManager.canGetBuildInfo(project)) {
                // Without build info the project is only configured and this run ends; the
                // collected paths are dropped until the next call.
                configureCDTSettings(project);
                return;
            }
            IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
            IConfiguration  conf = info.getDefaultConfiguration();
            ITool compiler = getFesaCompiler(conf);
            if (compiler == null) {
                // No FESA compiler in the tool chain: the project is reconfigured and build info
                // reloaded to get one.
                configureCDTSettings(project);
                info = ManagedBuildManager.getBuildInfo(project);
                conf = info.getDefaultConfiguration();
                compiler = getFesaCompiler(conf);
            }
            IOption includes = compiler
                    .getOptionBySuperClassId("gnu.cpp.compiler.option.include.paths");
            // An option inherited from a superclass must be copied into this compiler before it is
            // set, so the parent tool definition stays unchanged.
            if (!includes.getParent().equals(compiler)) {
                includes = compiler.createOption(includes,
                        ManagedBuildManager.calculateChildId(includes.getId(), null),
                        includes.getName(), false);
            }
            // Replaces the whole include list with the parsed paths, so entries not found on the
            // compiler line are removed.
            ManagedBuildManager.setOption(conf, compiler, includes,
                    paths.toArray(new String[paths.size()]));
            // 3.3 Save the changes into the CDT project.
            ManagedBuildManager.saveBuildInfo(project, true);
        } catch (IOException | CoreException | BuildException e) {
            LOGGER.error("Could not configure CDT project includes: {}", e.getMessage());
        }
    }
    
    /**
     * Creates the make targets (the clean target and one build target per CPU) in the provided project.
     * The commands used to execute them come from the build manager.
     * @param project the project that will contain the targets (and their configurations). 
     */
    public static void configureMakeTargets(final IProject project) {
        //---- Variable definition.
        final BuildManager buildManager = ServiceLocator.getService(BuildManager.class);
        final IMakeTargetManager mgr = MakeCorePlugin.getDefault().getTargetManager();
        // The first target builder of the project is used for every target created below.
        final String targetBuilderID = mgr.getTargetBuilders(project)[0];
        final String[] cpus = buildManager.getCpuList();
        final int nbThreads = buildManager.getNumberOfThreads();
        final String options = buildManager.getBuildOptions();

        try {
            //---- Obtain the targets in the CDT project.
            final List<IMakeTarget> targets = new ArrayList<IMakeTarget>(Arrays.asList(mgr
                    .getTargets(project)));
            //---- Add clean target.
            if (!containsTarget(targets, buildManager.getMakeTargetClean())) {
                final IMakeTarget t = mgr.createTarget(project, buildManager.getMakeTargetClean(),
                        targetBuilderID);
                configureNewTarget(t, buildManager.getMakeTargetClean());
                targets.add(t);
            }
            //---- Add build targets.
            for (String cpu : cpus) {
                final String targetname = buildManager.getMakeTargetBuild() + " " + cpu;
                if (!containsTarget(targets, targetname)) {
                    final IMakeTarget t = mgr.createTarget(project, targetname, targetBuilderID);
                    // Build arguments example: 4 threads, CPU "x86", options "-k" give "-j4
                    // CPU=x86 -k".
                    configureNewTarget(t, "-j" + nbThreads + " " + CPU + cpu + " " + options);
                    targets.add(t);
                }
            }
            // The full list, old and new, is written back in a single call.
            mgr.setTargets(project, targets.toArray(new IMakeTarget[targets.size()]));
        } catch (CoreException e) {
            LOGGER.warn("Could not configure CDT targets: {}", e.getMessage());
        }
    }

    /**
     * Indicates if the provided list of {@link IMakeTarget} contains the target with a specific
     * name.
     * @param targetList the list of existing targets.
     * @param targetName the name of the desired target.
     * @return returns true if the target is present in the list, false otherwise.
     */
    private static boolean containsTarget(final List<IMakeTarget> targetList, final String targetName) {
        for (IMakeTarget t : targetList) {
            if (t.getName().equals(targetName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Configures a target with its attributes, which are the associated build command (make) as well
     * as the build arguments.
     * @param target the target to configure.
     * @param command the build arguments of the target.
     * @throws CoreException this is thrown in case of an error in the make target manager.
     */
    private static void configureNewTarget(IMakeTarget target, final String command)
            throws CoreException {
        target.setUseDefaultBuildCmd(true);
        target.setBuildAttribute(IMakeTarget.BUILD_TARGET, command);
    }
    
    /**
     * Get FESA compiler tool from tool chain.
     * 
     * @param configuration configuration from which FESA ITool is taken
     * @return Compiler responsible for compilation, or null if none
     */
    private static ITool getFesaCompiler(final IConfiguration configuration) {
        IToolChain toolChain = configuration.getToolChain();
        ITool[] compilers = toolChain
                .getToolsBySuperClassId("cern.fesa.plugin.build.compiler");
        // Returns null when the tool chain has no tool derived from the FESA compiler, and the
        // first match otherwise.
        if (compilers.length == 0) {
            return null;
        }

        return compilers[0];
    }

}
