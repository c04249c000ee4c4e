/*
 * Describes one stored instantiation: its deploy unit, server, FEC, version and FEC configuration
 * map.
 */
package cern.fesa.control.instantiation;

import java.util.Map;

public interface InstantiationDefinition {

    public String getDeployUnitName();

    public String getServerName();

    public String getFecName();

    public String getVersion();

    public Map<String, String> getFecConfig();
}
