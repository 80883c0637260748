/*
 * Access check for a private tag container; denial throws AccessDeniedException.
 */
package ir.galnemex.commons.cm.aspect.private_tag;

import ir.galnemex.commons.model.auth.AccessDeniedException;

public interface CmPrivateTagContextInterface {
	public void checkAccessToContainer(String privateTag_container_uid) throws AccessDeniedException;
}
