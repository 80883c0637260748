/*
 * Adds nothing to its base manager class; all behaviour is inherited.
 */
package ir.galnemex.commons.file.model.logic;

import ir.galnemex.commons.file.model.base.BaseFileContentMgr;

public class FileContentMgr extends BaseFileContentMgr {
}
