/*
 * Kinds of files the model handles: class, deploy-unit and instance.
 */
package cern.fesa.model.type;

public enum FileType {

	CLASS_FILE, DEPLOY_UNIT_FILE, INSTANCE_FILE;

}
