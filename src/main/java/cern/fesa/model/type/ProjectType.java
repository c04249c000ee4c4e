/*
 * Kinds of project the model handles: class or deploy-unit.
 */
package cern.fesa.model.type;

public enum ProjectType {

	CLASS_PROJECT, DEPLOY_UNIT_PROJECT;

}
