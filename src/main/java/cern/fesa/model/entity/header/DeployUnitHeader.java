/*
 * Binds the generic header accessors to the deploy-unit element names, so the getName, getVersion
 * and setter methods inherited from Header read and write deploy-unit-name and the three
 * deploy-unit version children under the given root node.
 */
package cern.fesa.model.entity.header;

import org.w3c.dom.Node;

public class DeployUnitHeader extends Header {
	public DeployUnitHeader(Node headerRoot) {
		super(headerRoot);
	}

	public static final String NAME_TAG = "deploy-unit-name";

	public static final String MAJOR_VERSION_TAG = "deploy-unit-major-version";
	
	public static final String MINOR_VERSION_TAG = "deploy-unit-minor-version";
	
	public static final String TINY_VERSION_TAG = "deploy-unit-tiny-version";

	@Override
	protected String getNameTag() {
		return NAME_TAG;
	}

	@Override
	protected String getMajorVersionTag() {
		return MAJOR_VERSION_TAG;
	}

	@Override
	protected String getMinorVersionTag() {
		return MINOR_VERSION_TAG;
	}

	@Override
	protected String getTinyVersionTag() {
		return TINY_VERSION_TAG;
	}
}
